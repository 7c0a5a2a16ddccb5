/* Stand-in for the game server's Lightable block data. */
package org.bukkit.block.data;

public interface Lightable extends BlockData {
    boolean isLit();
    void setLit(boolean lit);
}
