/* Stand-in for the game server's InventoryDragEvent: an item spread over raw slots. */
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final ItemStack oldCursor;
    private final Set<Integer> slots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Set<Integer> slots) { this.view = view; this.oldCursor = oldCursor; this.slots = slots; }
    public InventoryView getView() { return view; }
    /**
     * Returns the stored stack itself, where Bukkit's getOldCursor returns a copy.
     */
    public ItemStack getOldCursor() { return oldCursor; }
    public Set<Integer> getRawSlots() { return slots; }
}
