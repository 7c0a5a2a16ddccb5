/* Stand-in for the game server's Enchantment: named by its key. */
package org.bukkit.enchantments;

public record Enchantment(String key) {
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
}
