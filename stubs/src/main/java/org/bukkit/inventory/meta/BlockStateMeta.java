/* Stand-in for the game server's BlockStateMeta: the block state a container item carries. */
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();
    void setBlockState(BlockState state);
}
