/*
 * Stand-in for the game server's Inventory: slots holding item stacks (empty slots read null), a
 * holder, a title, its viewers and a stack limit of 64.
 */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; items = new ItemStack[size]; this.title = title; }
    public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    public List<HumanEntity> getViewers() { return viewers; }
    public int getMaxStackSize() { return 64; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() || item.getAmount() < 1 ? null : item; }
    public ItemStack[] getContents() { return items.clone(); }
    /** Fills similar stacks first, then empty slots; what does not fit is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack rest = stacks[i].clone();
            for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++) for (int s = 0; s < items.length && rest.getAmount() > 0; s++) {
                if (pass == 0 ? items[s] == null || !items[s].isSimilar(rest) : items[s] != null) continue;
                if (items[s] == null) { items[s] = rest.clone(); items[s].setAmount(0); }
                int add = Math.min(rest.getAmount(), Math.min(getMaxStackSize(), rest.getMaxStackSize()) - items[s].getAmount());
                items[s].setAmount(items[s].getAmount() + add); rest.setAmount(rest.getAmount() - add);
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }
}
