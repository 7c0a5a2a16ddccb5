/* Stand-in for the game server's InventoryView: a window over a player's own inventory. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top, bottom;
    private ItemStack cursor;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom) { this.player = player; this.top = top; this.bottom = bottom; }
    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    /**
     * The cursor is kept on this view only; Bukkit's view reads and sets the player's cursor.
     */
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack cursor) { this.cursor = cursor; }
}
