/* Stand-in for the game server's hopper block data: a facing and a lock by redstone. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Hopper extends Directional {
    boolean isEnabled();
    void setEnabled(boolean enabled);
}
