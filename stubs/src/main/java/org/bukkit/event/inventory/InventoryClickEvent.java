/*
 * Stand-in for the game server's InventoryClickEvent. Raw slots below the top window's size are in
 * the window, the next ones in the clicker's own inventory, and -999 is outside.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int raw;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int raw, ClickType click, InventoryAction action) { this.view = view; this.raw = raw; this.click = click; this.action = action; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public int getRawSlot() { return raw; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isRightClick() { return click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT; }
    public boolean isShiftClick() { return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT; }
    public ItemStack getCursor() { return view.getCursor(); }
    public Inventory getClickedInventory() { return raw < 0 ? null : raw < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory(); }
    /**
     * Bottom raw slots map straight to raw minus the top size, so raw 27 over a 27-slot chest
     * gives slot 0, where Bukkit gives 9 and puts the hotbar last.
     */
    private int slot() { return raw < view.getTopInventory().getSize() ? raw : raw - view.getTopInventory().getSize(); }
    public ItemStack getCurrentItem() { return raw < 0 ? null : getClickedInventory().getItem(slot()); }
    public void setCurrentItem(ItemStack item) { getClickedInventory().setItem(slot(), item); }
}
