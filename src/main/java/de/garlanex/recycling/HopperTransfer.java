/*
 * Moves a single item from the first eligible source slot into the destination slots, using
 * InventoryMoveItemEvent only as a yes/no gate. Both inventories are read again after listeners
 * run, and the real stacks are written with setItem. Changes a listener makes to the event item
 * therefore never reach either inventory.
 */
package de.garlanex.recycling;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Transfer model where InventoryMoveItemEvent is only a gate, not mutable storage truth. */
final class HopperTransfer {
    static boolean moveOne(Inventory source, int[] sourceSlots, Inventory destination, int[] destinationSlots, boolean pushing,
                           Predicate<ItemStack> accepts, Consumer<InventoryMoveItemEvent> events) {
        for (int sourceSlot : sourceSlots) {
            ItemStack old = source.getItem(sourceSlot);
            // Slots that are empty, rejected by the filter, or have no room in the destination are
            // skipped, so later source slots still get a chance.
            if (old == null || old.getType().isAir() || old.getAmount() < 1 || !accepts.test(old)) continue;
            ItemStack one = old.clone();
            one.setAmount(1);
            int intended = findSlot(destination, destinationSlots, one);
            if (intended < 0) continue;
            InventoryMoveItemEvent event = new InventoryMoveItemEvent(source, one.clone(), destination, pushing);
            events.accept(event);
            // Once the event has fired, a veto, a changed amount or a changed item ends the whole
            // call with false instead of trying other slots.
            if (event.isCancelled() || event.getItem().getAmount() != 1 || !one.isSimilar(event.getItem())) return false;
            ItemStack current = source.getItem(sourceSlot);
            if (current == null || !one.isSimilar(current) || current.getAmount() < 1) return false;
            int slot = findSlot(destination, destinationSlots, one);
            if (slot < 0) return false;
            ItemStack existing = destination.getItem(slot);
            ItemStack merged = one.clone();
            merged.setAmount(existing == null || existing.getType().isAir() ? 1 : existing.getAmount() + 1);
            ItemStack remaining = current.clone();
            remaining.setAmount(current.getAmount() - 1);
            destination.setItem(slot, merged);
            source.setItem(sourceSlot, remaining.getAmount() > 0 ? remaining : null);
            return true;
        }
        return false;
    }

    private static int findSlot(Inventory target, int[] slots, ItemStack item) {
        // Room is capped by both the inventory limit and the item's own limit. An item stacking to
        // 16 in an inventory allowing 64 gives 16, so a matching stack of 15 takes one more and a
        // stack of 16 does not.
        int limit = Math.min(target.getMaxStackSize(), item.getMaxStackSize());
        for (int slot : slots) {
            ItemStack old = target.getItem(slot);
            if (limit > 0 && (old == null || old.getType().isAir() || (old.isSimilar(item) && old.getAmount() < Math.min(limit, old.getMaxStackSize())))) return slot;
        }
        return -1;
    }
}
