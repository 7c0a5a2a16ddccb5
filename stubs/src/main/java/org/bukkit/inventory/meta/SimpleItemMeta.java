/*
 * Stand-in for the game server's item meta classes: one plain class that holds every part the
 * meta interfaces name. A part an item type does not use simply stays empty.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public final class SimpleItemMeta implements Damageable, Repairable, BlockStateMeta, BundleMeta {
    private String name;
    private List<String> lore;
    private int damage, repairCost;
    private Integer maxDamage;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();
    private BlockState state;
    private List<ItemStack> items = new ArrayList<>();

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public String getDisplayName() { return name; }
    @Override public void setDisplayName(String name) { this.name = name; }
    @Override public List<String> getLore() { return lore; }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = damage; }
    @Override public boolean hasMaxDamage() { return maxDamage != null; }
    /**
     * Gives 0 when no maximum is set, where Bukkit throws.
     */
    @Override public int getMaxDamage() { return maxDamage == null ? 0 : maxDamage; }
    @Override public void setMaxDamage(Integer maxDamage) { this.maxDamage = maxDamage; }
    @Override public int getRepairCost() { return repairCost; }
    @Override public void setRepairCost(int cost) { repairCost = cost; }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    /**
     * The restriction flag is ignored, and re-adding at another level gives false; Bukkit checks
     * the level range unless told not to and gives true for any change.
     */
    @Override public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) { return enchants.put(e, level) == null; }
    @Override public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public BlockState getBlockState() { return state; }
    @Override public void setBlockState(BlockState state) { this.state = state; }
    @Override public List<ItemStack> getItems() { return items.stream().map(ItemStack::clone).toList(); }
    @Override public void setItems(List<ItemStack> items) { this.items = items.stream().map(ItemStack::clone).toList(); }

    private List<Object> parts() { return Arrays.asList(name, lore, damage, repairCost, maxDamage, enchants, data, state, items.stream().map(ItemStack::serialize).toList()); }
    @Override public boolean equals(Object o) { return o instanceof SimpleItemMeta m && parts().equals(m.parts()); }
    @Override public int hashCode() { return parts().hashCode(); }
    @Override public SimpleItemMeta clone() {
        try {
            SimpleItemMeta c = (SimpleItemMeta) super.clone();
            c.enchants = new LinkedHashMap<>(enchants); c.data = data.copy(); c.setItems(items); return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
