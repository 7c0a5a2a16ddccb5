/* Stand-in for the game server's BlockPlaceEvent: fired after the block is set, undone if cancelled. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private final ItemStack item;
    private final Player player;

    public BlockPlaceEvent(Block placed, ItemStack item, Player player) { this.placed = placed; this.item = item; this.player = player; }
    public Block getBlockPlaced() { return placed; }
    public ItemStack getItemInHand() { return item; }
    public Player getPlayer() { return player; }
}
