/* Stand-in for the game server's BlockBreakEvent: fired before the block is broken. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockBreakEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private boolean drops = true;

    public BlockBreakEvent(Block block, Player player) { this.block = block; this.player = player; }
    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public boolean isDropItems() { return drops; }
    public void setDropItems(boolean drops) { this.drops = drops; }
}
