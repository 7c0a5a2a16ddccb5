/* Stand-in for the game server's ShapelessRecipe: a list of slots in any order. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> choices = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }
    /**
     * Takes any number of ingredients, while Bukkit refuses more than nine.
     */
    public ShapelessRecipe addIngredient(RecipeChoice choice) { choices.add(choice); return this; }
    public List<RecipeChoice> getChoiceList() { return new ArrayList<>(choices); }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
