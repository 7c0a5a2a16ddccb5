/*
 * Stand-in for the Nexo plug-in's item API: an item's Nexo id is the text it carries in its
 * persistent data under nexo:id.
 */
package com.nexomc.nexo.api;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class NexoItems {
    private static final NamespacedKey ID = new NamespacedKey("nexo", "id");

    private NexoItems() {}
    public static String idFromItem(ItemStack item) { return item == null || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer().get(ID, PersistentDataType.STRING); }
}
