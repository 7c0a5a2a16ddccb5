/* Stand-in for the game server's PlayerInventory: 36 slots, the first being the main hand. */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(null, 36, "Inventory"); }
    public ItemStack getItemInMainHand() { ItemStack i = getItem(0); return i == null ? new ItemStack(Material.AIR) : i; }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
}
