/* Stand-in for the game server's InventoryMoveItemEvent: one stack moving between inventories. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source, destination;
    private final ItemStack item;

    /**
     * didSourceInitiate is dropped here; Bukkit keeps it to pick what getInitiator returns.
     */
    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination, boolean didSourceInitiate) { this.source = source; this.item = item; this.destination = destination; }
    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
    public ItemStack getItem() { return item; }
}
