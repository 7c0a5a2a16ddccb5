/* Stand-in for the game server's Recipe: a keyed crafting recipe with its result. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public interface Recipe {
    ItemStack getResult();
    NamespacedKey getKey();
}
