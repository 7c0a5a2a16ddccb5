/*
 * Supplies fixed chainmail yields and a matching recipe-key suffix as static helpers with no
 * shared state.
 */
package de.garlanex.recycling;

import java.util.Map;

import org.bukkit.Material;

/** Feste Eisennugget-Ausbeute für Kettenrüstung; deren Rezeptkennung erhält ein eigenes Suffix. */
final class SpecialMaterials {
    /**
     * Builds a new immutable map on each call, with one nugget amount per piece; for example the
     * chestplate maps to 8.0.
     */
    static Map<Material, Map<Material, Double>> chainmail() {
        return Map.of(
            Material.CHAINMAIL_HELMET, Map.of(Material.IRON_NUGGET, 5.0),
            Material.CHAINMAIL_CHESTPLATE, Map.of(Material.IRON_NUGGET, 8.0),
            Material.CHAINMAIL_LEGGINGS, Map.of(Material.IRON_NUGGET, 7.0),
            Material.CHAINMAIL_BOOTS, Map.of(Material.IRON_NUGGET, 4.0));
    }
    /**
     * Only the four chainmail pieces get ":nuggets-v1"; every other material gets no suffix.
     */
    static String recipeSuffix(Material item) {
        return chainmail().containsKey(item) ? ":nuggets-v1" : "";
    }
}
