/* Stand-in for the game server's ShapedRecipe: rows of symbols and what each symbol accepts. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] shape = {};
    private final Map<Character, RecipeChoice> choices = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }
    /**
     * Row count and width go unchecked and old ingredients stay; Bukkit validates the rows and
     * drops symbols no longer in the shape.
     */
    public ShapedRecipe shape(String... rows) { shape = rows.clone(); return this; }
    public ShapedRecipe setIngredient(char symbol, Material material) { return setIngredient(symbol, new RecipeChoice.MaterialChoice(material)); }
    public ShapedRecipe setIngredient(char symbol, RecipeChoice choice) { choices.put(symbol, choice); return this; }
    public String[] getShape() { return shape.clone(); }
    public Map<Character, RecipeChoice> getChoiceMap() { return new LinkedHashMap<>(choices); }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
