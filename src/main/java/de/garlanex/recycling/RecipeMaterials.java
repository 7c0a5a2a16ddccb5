/*
 * Turns recipe data into material costs, each a map from raw material to the amount needed for one
 * result item. baseline parses a bundled YAML table and checks it before use. cost splits a live
 * shaped or shapeless recipe into ingredient slots and asks choices which materials each slot
 * accepts. It then adds the cheapest known cost of each slot, divided by the recipe's output
 * count. No state is kept, and the known map passed to cost is only read.
 */
package de.garlanex.recycling;

import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * Calculates material costs and choices for recipes.
 */
final class RecipeMaterials {
    static Map<Material, Map<Material, Double>> baseline(Reader reader) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(reader);
        ConfigurationSection recipes = yaml.getConfigurationSection("recipes");
        // A missing recipes section, or fewer than 900 entries in it, rejects the whole table
        // instead of returning a partial map.
        if (recipes == null || recipes.getKeys(false).size() < 900) throw new IllegalArgumentException("Standardrezepte fehlen");
        Map<Material, Map<Material, Double>> result = new EnumMap<>(Material.class);
        for (String outputName : recipes.getKeys(false)) {
            Material output = Material.getMaterial(outputName);
            if (output == null) continue;
            ConfigurationSection recipe = recipes.getConfigurationSection(outputName);
            if (recipe == null) continue;
            EnumMap<Material, Double> costs = new EnumMap<>(Material.class);
            for (String ingredientName : recipe.getKeys(false)) {
                Material ingredient = Material.getMaterial(ingredientName);
                double cost = recipe.getDouble(ingredientName);
                // One bad ingredient fails the entire load, while unknown output names above are
                // only skipped; an absent or non-numeric amount reads as 0.0 and lands here too.
                if (ingredient == null || !Double.isFinite(cost) || cost <= 0.0) throw new IllegalArgumentException("Ungueltiges Standardrezept: " + outputName);
                costs.put(ingredient, cost);
            }
            // Outputs with no ingredients or more than seven distinct ones are dropped silently,
            // the same limit cost applies to derived costs.
            if (!costs.isEmpty() && costs.size() <= 7) result.put(output, costs);
        }
        Map<Material, Double> hopper = result.get(Material.HOPPER);
        double planks = hopper == null ? 0 : hopper.entrySet().stream().filter(e -> e.getKey().name().endsWith("_PLANKS")).mapToDouble(Map.Entry::getValue).sum();
        // The hopper entry must cost exactly 5 iron ingots and 8 planks summed over all plank
        // kinds, so {IRON_INGOT:5, OAK_PLANKS:4, SPRUCE_PLANKS:4} passes but {IRON_INGOT:5,
        // OAK_PLANKS:4} fails.
        if (hopper == null || hopper.getOrDefault(Material.IRON_INGOT, 0.0) != 5.0 || planks != 8.0) throw new IllegalArgumentException("Trichter-Standardrezept fehlt oder ist ungueltig");
        return result;
    }

    // Item type choices are resolved reflectively; without that API the
    // older choice types are used.
    static List<Material> choices(RecipeChoice choice) {
        try {
            Class<?> itemTypeClass = Class.forName("org.bukkit.inventory.RecipeChoice$ItemTypeChoice");
            if (itemTypeClass.isInstance(choice)) {
                Object itemTypes = itemTypeClass.getMethod("itemTypes").invoke(choice);
                Object values = Class.forName("io.papermc.paper.registry.set.RegistryKeySet").getMethod("values").invoke(itemTypes);
                Method keyMethod = Class.forName("io.papermc.paper.registry.TypedKey").getMethod("key");
                List<Material> result = new ArrayList<>();
                if (values instanceof Iterable<?> keys) {
                    for (Object key : keys) {
                        String name = String.valueOf(keyMethod.invoke(key));
                        // Keys outside the minecraft namespace are skipped; for the rest the
                        // ten-character prefix is cut and the path upper-cased, so
                        // minecraft:oak_planks becomes OAK_PLANKS, and paths matching no Material
                        // are dropped.
                        if (!name.startsWith("minecraft:")) continue;
                        Material material = Material.getMaterial(name.substring(10).toUpperCase(Locale.ROOT));
                        if (material != null) result.add(material);
                    }
                }
                // An item type choice returns here even when empty and never reaches the older
                // checks below.
                return result;
            }
        } catch (ClassNotFoundException ignored) {
            // API without item type choices: fall through to the older choice types.
        } catch (ReflectiveOperationException exception) {
            // Any other reflection failure makes the slot accept nothing, which makes cost give up
            // on the whole recipe.
            return List.of();
        }
        if (choice instanceof RecipeChoice.MaterialChoice materials) return materials.getChoices();
        // Only exact choices without item meta are reduced to their material; stacks carrying meta
        // are left out.
        if (choice instanceof RecipeChoice.ExactChoice exact) return exact.getChoices().stream().filter(s -> !s.hasItemMeta()).map(ItemStack::getType).toList();
        return List.of();
    }

    static Map<Material, Double> cost(Recipe recipe, Map<Material, Map<Material, Double>> known) {
        List<RecipeChoice> ingredients = new ArrayList<>();
        if (recipe instanceof ShapedRecipe shaped) {
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            // Each non-space symbol is one slot, so a symbol used three times counts three times;
            // a symbol absent from the choice map adds null, which choices answers with an empty
            // list and cost with null.
            for (String row : shaped.getShape())
                for (char symbol : row.toCharArray()) if (symbol != ' ') ingredients.add(choices.get(symbol));
        } else if (recipe instanceof ShapelessRecipe shapeless) ingredients.addAll(shapeless.getChoiceList());
        else return null;

        if (ingredients.isEmpty() || recipe.getResult().getAmount() < 1) return null;
        EnumMap<Material, Double> cost = new EnumMap<>(Material.class);
        for (RecipeChoice ingredient : ingredients) {
            Map<Material, Double> best = null;
            for (Material material : choices(ingredient)) {
                Map<Material, Double> candidate = known.get(material);
                // The accepted material with the lowest Recipes.value wins; on a tie the first one
                // seen is kept.
                if (candidate != null && (best == null || Recipes.value(candidate) < Recipes.value(best))) best = candidate;
            }
            if (best == null) return null;
            double per = recipe.getResult().getAmount();
            // Each slot's cost is divided by the output count, e.g. two slots of {OAK_PLANKS:1}
            // yielding 4 items give OAK_PLANKS 2/4 = 0.5 per item.
            best.forEach((material, amount) -> cost.merge(material, amount / per, Double::sum));
        }
        return cost.size() > 7 ? null : cost;
    }
}
