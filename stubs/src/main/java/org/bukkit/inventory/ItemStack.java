/*
 * Stand-in for the game server's ItemStack: a type, an amount and an item meta. getItemMeta gives a
 * copy; a meta equal to the type's blank one counts as none. serialize and deserialize turn it into
 * the map that YamlConfiguration writes.
 */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SimpleItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private SimpleItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null; }
    /**
     * Gives a blank meta even for air, where Bukkit returns null.
     */
    public ItemMeta getItemMeta() { return meta == null ? new SimpleItemMeta() : meta.clone(); }
    /**
     * Always returns true, while Bukkit returns false when the meta does not fit the item type.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null || m.equals(new SimpleItemMeta()) ? null : (SimpleItemMeta) m.clone(); return true; }
    /** A blank meta is kept as none, so two metas compare directly without copies. */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type && Objects.equals(meta, other.meta); }
    public Map<Enchantment, Integer> getEnchantments() { return getItemMeta().getEnchants(); }
    public void addUnsafeEnchantment(Enchantment e, int level) { ItemMeta m = getItemMeta(); m.addEnchant(e, level, true); setItemMeta(m); }
    public int removeEnchantment(Enchantment e) { ItemMeta m = getItemMeta(); Integer old = m.getEnchants().get(e); m.removeEnchant(e); setItemMeta(m); return old == null ? 0 : old; }
    @Override public ItemStack clone() { ItemStack c = new ItemStack(type, amount); c.meta = meta == null ? null : meta.clone(); return c; }
    @Override public String toString() { return amount + " x " + type + (meta == null ? "" : " " + serialize().get("meta")); }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Writes "==" and the amount itself every time; Bukkit's map leaves the amount out when it
        // is 1 and holds the meta as an object.
        out.put("==", "ItemStack"); out.put("type", type.name()); out.put("amount", amount);
        if (meta != null) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (meta.hasDisplayName()) m.put("name", meta.getDisplayName());
            if (meta.getLore() != null) m.put("lore", meta.getLore());
            if (meta.getDamage() != 0) m.put("damage", meta.getDamage());
            if (meta.hasMaxDamage()) m.put("max-damage", meta.getMaxDamage());
            if (meta.getRepairCost() != 0) m.put("repair-cost", meta.getRepairCost());
            Map<String, Object> enchants = new LinkedHashMap<>(), data = new LinkedHashMap<>();
            meta.getEnchants().forEach((e, level) -> enchants.put(e.key(), level));
            meta.getPersistentDataContainer().values().forEach((k, v) -> data.put(k.toString(), v instanceof Byte b ? (int) b : v));
            if (!enchants.isEmpty()) m.put("enchants", enchants);
            if (!data.isEmpty()) m.put("data", data);
            if (!meta.getItems().isEmpty()) m.put("items", meta.getItems().stream().map(ItemStack::serialize).toList());
            out.put("meta", m);
        }
        return out;
    }
    public static ItemStack deserialize(Map<?, ?> map) {
        // A missing amount fails here, while Bukkit's deserialize reads it as 1.
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue());
        if (!(map.get("meta") instanceof Map<?, ?> m)) return item;
        SimpleItemMeta meta = new SimpleItemMeta();
        if (m.get("name") instanceof String name) meta.setDisplayName(name);
        if (m.get("lore") instanceof List<?> lore) meta.setLore(lore.stream().map(String::valueOf).toList());
        if (m.get("damage") instanceof Number n) meta.setDamage(n.intValue());
        if (m.get("max-damage") instanceof Number n) meta.setMaxDamage(n.intValue());
        if (m.get("repair-cost") instanceof Number n) meta.setRepairCost(n.intValue());
        if (m.get("enchants") instanceof Map<?, ?> e) e.forEach((k, v) -> meta.addEnchant(new Enchantment((String) k), ((Number) v).intValue(), true));
        if (m.get("data") instanceof Map<?, ?> d) d.forEach((k, v) -> { String[] key = ((String) k).split(":", 2); meta.getPersistentDataContainer().values().put(new NamespacedKey(key[0], key[1]), v instanceof Number n ? (Object) n.byteValue() : v); });
        if (m.get("items") instanceof List<?> items) meta.setItems(items.stream().map(i -> deserialize((Map<?, ?>) i)).toList());
        item.setItemMeta(meta);
        return item;
    }
}
