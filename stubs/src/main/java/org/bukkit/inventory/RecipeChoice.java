/* Stand-in for the game server's RecipeChoice: what one crafting slot accepts. */
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;
        /**
         * Empty or air choices are accepted here, while Bukkit rejects them.
         */
        public MaterialChoice(Material... choices) { this.choices = List.of(choices); }
        public List<Material> getChoices() { return choices; }
    }
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;
        public ExactChoice(ItemStack... choices) { this.choices = List.of(choices); }
        public List<ItemStack> getChoices() { return choices; }
    }
}
