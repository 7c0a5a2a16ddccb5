/*
 * Holds the recycling rules and the default material costs. Custom rules are loaded by read and
 * saved by write. find picks the first matching custom rule by mode priority and otherwise builds
 * a MATERIAL rule from defaults. generateDefaults must run first to fill defaults: it layers fixed
 * costs, the bundled baseline and costs derived from the server's crafting recipes. Nexo ids are
 * read by reflection with a cached method handle.
 */
package de.garlanex.recycling;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.plugin.Plugin;

final class Recipes {
    /**
     * Declaration order is also match priority in find: every GENAU rule is tried before any NEXO
     * rule, and those before any MATERIAL rule.
     */
    enum Mode { GENAU, NEXO, MATERIAL }

    record Product(ItemStack item, double cost) {
        /**
         * Keeps its own copy with amount one, so the caller's stack can change without affecting
         * the product and the quantity lives only in cost.
         */
        Product {
            item = item.clone();
            item.setAmount(1);
        }
    }

    /**
     * Initial field values match the fallbacks read uses for missing keys: 50 percent, 4 seconds,
     * durability on, enchantments not ignored.
     */
    static final class Rule {
        /**
         * read replaces this with the config key and find replaces it with a standard: id, so a
         * random id stays only on rules created elsewhere.
         */
        String id = UUID.randomUUID().toString();
        String nexo = "";
        Mode mode = Mode.GENAU;
        ItemStack sample;
        List<Product> products = new ArrayList<>();
        int percent = 50;
        int seconds = 4;
        boolean durability = true;
        boolean ignoreEnchantments = false;
    }

    final RecyclingPlugin plugin;
    /**
     * Within one mode the earliest rule in this list wins, so order here is match order.
     */
    final List<Rule> custom = new ArrayList<>();
    final Map<Material, Map<Material, Double>> defaults = new EnumMap<>(Material.class);
    Method nexoMethod;
    /**
     * Set after the first failure so the warning is logged only once; lookups are still tried on
     * later calls.
     */
    boolean nexoFailed;

    Recipes(RecyclingPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns an empty string when the item is null, Nexo is absent or disabled, the call yields
     * no String, or reflection fails, so callers never see null.
     */
    String nexoId(ItemStack item) {
        if (item == null) return "";
        try {
            Plugin nexo = Bukkit.getPluginManager().getPlugin("Nexo");
            if (nexo == null || !nexo.isEnabled()) return "";
            if (nexoMethod == null) {
                // The class is loaded through the Nexo plugin's own class loader, and the method
                // found is cached in nexoMethod for later calls.
                Class<?> api = nexo.getClass().getClassLoader().loadClass("com.nexomc.nexo.api.NexoItems");
                nexoMethod = api.getMethod("idFromItem", ItemStack.class);
            }
            Object id = nexoMethod.invoke(null, item);
            return id instanceof String value ? value : "";
        } catch (ReflectiveOperationException | LinkageError exception) {
            if (!nexoFailed) {
                plugin.getLogger().warning("Nexo-ID konnte nicht gelesen werden. Eigene Items können weiterhin über eine genaue Vorlage zugeordnet werden.");
                nexoFailed = true;
            }
            return "";
        }
    }

    /**
     * Amount, damage and repair cost are reset so GENAU matching ignores stack size, wear and
     * anvil history; the meta is written back before enchantments are removed from the stack
     * itself.
     */
    ItemStack normalized(ItemStack item, boolean ignoreEnchantments) {
        ItemStack clone = item.clone();
        clone.setAmount(1);
        ItemMeta meta = clone.getItemMeta();
        if (meta instanceof Damageable damageable) damageable.setDamage(0);
        if (meta instanceof Repairable repairable) repairable.setRepairCost(0);
        clone.setItemMeta(meta);
        if (ignoreEnchantments) for (Enchantment enchantment : new ArrayList<>(clone.getEnchantments().keySet())) clone.removeEnchantment(enchantment);
        return clone;
    }

    Rule find(ItemStack item) {
        String nexo = nexoId(item);
        for (Mode mode : Mode.values()) for (Rule rule : custom) {
            if (rule.mode != mode) continue;
            boolean match = switch (mode) {
                case GENAU -> normalized(rule.sample, rule.ignoreEnchantments).isSimilar(normalized(item, rule.ignoreEnchantments));
                // An empty id never matches, so items without a Nexo id cannot hit a NEXO rule
                // whose nexo is also empty.
                case NEXO -> !nexo.isEmpty() && nexo.equals(rule.nexo);
                case MATERIAL -> rule.sample.getType() == item.getType();
            };
            if (match) return rule;
        }

        // Fallback when no custom rule matches: one Product per default cost entry, with the
        // amount as cost; a type without defaults gets a rule with no products, and the rule is
        // never added to custom.
        Rule generated = new Rule();
        generated.id = "standard:" + item.getType().name() + SpecialMaterials.recipeSuffix(item.getType());
        generated.mode = Mode.MATERIAL;
        generated.sample = item.clone();
        generated.percent = plugin.recoveryPercent;
        generated.seconds = plugin.processSeconds;
        Map<Material, Double> cost = defaults.getOrDefault(item.getType(), Map.of());
        cost.forEach((material, amount) -> generated.products.add(new Product(new ItemStack(material), amount)));
        return generated;
    }

    void generateDefaults() {
        List<Recipe> recipes = new ArrayList<>();
        // Copied into a list because the derivation loop below walks the recipes up to 32 times.
        Iterator<Recipe> iterator = Bukkit.recipeIterator();
        while (iterator.hasNext()) recipes.add(iterator.next());
        Set<Material> crafted = EnumSet.noneOf(Material.class);
        for (Recipe recipe : recipes) {
            // Only plain results count as crafted, so an item made solely by recipes whose result
            // carries meta gets an identity cost below.
            if (isCraft(recipe) && !recipe.getResult().hasItemMeta()) crafted.add(recipe.getResult().getType());
        }
        for (Material material : Material.values()) {
            // An item with no plain crafting recipe costs exactly one of itself.
            if (material.isItem() && !material.isAir() && !crafted.contains(material)) defaults.put(material, new EnumMap<>(Map.of(material, 1.0)));
        }
        // These count as raw even when a recipe makes them, so derivation never expands them;
        // matchMaterial returns null for names this server lacks, which are skipped.
        for (String name : List.of("IRON_INGOT", "GOLD_INGOT", "COPPER_INGOT", "NETHERITE_INGOT", "DIAMOND", "EMERALD", "REDSTONE", "LAPIS_LAZULI", "COAL", "QUARTZ", "LEATHER", "STRING", "PAPER", "COBBLESTONE", "STONE", "SAND", "CLAY_BALL", "BRICK", "NETHER_BRICK")) {
            Material material = Material.matchMaterial(name);
            if (material != null) defaults.put(material, new EnumMap<>(Map.of(material, 1.0)));
        }
        for (Material material : Material.values()) if (material.isItem() && material.name().endsWith("_PLANKS")) defaults.put(material, new EnumMap<>(Map.of(material, 1.0)));
        for (Material material : Material.values()) {
            if (!material.isItem()) continue;
            String name = material.name().replace("STRIPPED_", "");
            if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE")) {
                // Stripped variants reach the same planks, e.g. STRIPPED_OAK_LOG becomes OAK_LOG,
                // then OAK_PLANKS, costing 4.0; names without a matching planks type get no entry.
                Material planks = Material.matchMaterial(name.replaceAll("_(LOG|WOOD|STEM|HYPHAE)$", "_PLANKS"));
                if (planks != null) defaults.put(material, new EnumMap<>(Map.of(planks, 4.0)));
            }
        }

        // Load the bundled baseline of vanilla material costs.
        try (InputStream stream = plugin.getResource("vanilla-materials.json")) {
            if (stream == null) throw new IllegalStateException("Standardrezepte fehlen in der JAR");
            // Baseline entries overwrite the layers above for the same outputs; any load or check
            // failure aborts startup with IllegalStateException.
            defaults.putAll(RecipeMaterials.baseline(new InputStreamReader(stream, StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            throw new IllegalStateException("Vanilla-Materialrezepte konnten nicht geladen werden", exception);
        }

        defaults.putAll(SpecialMaterials.chainmail());

        // Keep the known defaults fixed and derive costs for other crafted
        // items from known ingredients. Only a strictly cheaper cost replaces
        // an already derived one.
        Set<Material> fixed = EnumSet.copyOf(defaults.keySet());
        // Each pass can use costs derived earlier in the same pass, so chains settle over several
        // passes; the loop ends on a pass with no change or after 32 passes.
        for (int iteration = 0; iteration < 32; iteration++) {
            boolean changed = false;
            for (Recipe recipe : recipes) {
                ItemStack result = recipe.getResult();
                Material material = result.getType();
                // Non-crafting recipes, results with meta and fixed materials are skipped, so the
                // earlier layers are never overwritten here.
                if (!isCraft(recipe) || result.hasItemMeta() || fixed.contains(material)) continue;
                Map<Material, Double> cost = RecipeMaterials.cost(recipe, defaults);
                if (cost == null) continue;
                Map<Material, Double> old = defaults.get(material);
                // When several recipes make one item, the one with the lowest value stays; the
                // 1.0E-8 margin stops equal-valued recipes from replacing each other through
                // rounding noise.
                if (old == null || value(cost) < value(old) - 1.0E-8) {
                    defaults.put(material, cost);
                    changed = true;
                }
            }
            if (!changed) break;
        }

        // Netherite gear costs its diamond counterpart plus one netherite ingot.
        for (String suffix : List.of("SWORD", "PICKAXE", "AXE", "SHOVEL", "HOE", "HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS")) {
            Material diamond = Material.matchMaterial("DIAMOND_" + suffix);
            Material netherite = Material.matchMaterial("NETHERITE_" + suffix);
            // Only when the diamond counterpart has a cost; the result overwrites any cost derived
            // above.
            if (diamond == null || netherite == null || !defaults.containsKey(diamond)) continue;
            EnumMap<Material, Double> cost = new EnumMap<>(Material.class);
            cost.putAll(defaults.get(diamond));
            cost.put(Material.NETHERITE_INGOT, 1.0);
            defaults.put(netherite, cost);
        }
    }

    static boolean isCraft(Recipe recipe) {
        return recipe instanceof ShapedRecipe || recipe instanceof ShapelessRecipe;
    }

    /**
     * Weighted sum used only to compare costs, e.g. {IRON_INGOT:5, OAK_PLANKS:8} gives 5*2 + 8*1 =
     * 18.
     */
    static double value(Map<Material, Double> cost) {
        return cost.entrySet().stream().mapToDouble(e -> e.getValue() * switch (e.getKey().name()) {
            case "NETHERITE_INGOT" -> 64;
            case "DIAMOND", "EMERALD" -> 8;
            case "GOLD_INGOT", "IRON_INGOT" -> 2;
            default -> 1;
        }).sum();
    }

    /**
     * Products are keyed by list index 0, 1, 2 under ausgaben, the layout read parses back.
     */
    void write(YamlConfiguration yaml) {
        for (Rule rule : custom) {
            String root = "rezepte." + rule.id;
            yaml.set(root + ".vorlage", rule.sample);
            yaml.set(root + ".modus", rule.mode.name());
            yaml.set(root + ".nexo", rule.nexo);
            yaml.set(root + ".prozent", rule.percent);
            yaml.set(root + ".sekunden", rule.seconds);
            yaml.set(root + ".zustand", rule.durability);
            yaml.set(root + ".verzauberungen-ignorieren", rule.ignoreEnchantments);
            for (int index = 0; index < rule.products.size(); index++) {
                yaml.set(root + ".ausgaben." + index + ".item", rule.products.get(index).item());
                yaml.set(root + ".ausgaben." + index + ".kosten", rule.products.get(index).cost());
            }
        }
    }

    /**
     * Appends to custom without clearing it; each entry under rezepte becomes one rule keyed by
     * its config id.
     */
    void read(YamlConfiguration yaml) {
        ConfigurationSection section = yaml.getConfigurationSection("rezepte");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            try {
                String root = "rezepte." + id;
                Rule rule = new Rule();
                rule.id = id;
                rule.sample = yaml.getItemStack(root + ".vorlage");
                // Entries without a readable sample are skipped without a warning.
                if (rule.sample == null) continue;
                // An unknown mode name makes valueOf throw IllegalArgumentException, which the
                // catch below logs before skipping the entry.
                rule.mode = Mode.valueOf(yaml.getString(root + ".modus", "GENAU"));
                rule.nexo = yaml.getString(root + ".nexo", "");
                rule.percent = Math.clamp(yaml.getInt(root + ".prozent", 50), 0, 100);
                // Percent is kept within 0 to 100 and seconds within 1 to 60, whatever the file
                // holds.
                rule.seconds = Math.clamp(yaml.getInt(root + ".sekunden", 4), 1, 60);
                rule.durability = yaml.getBoolean(root + ".zustand", true);
                rule.ignoreEnchantments = yaml.getBoolean(root + ".verzauberungen-ignorieren", false);
                ConfigurationSection products = yaml.getConfigurationSection(root + ".ausgaben");
                if (products != null) for (String key : products.getKeys(false)) {
                    ItemStack item = yaml.getItemStack(root + ".ausgaben." + key + ".item");
                    double cost = yaml.getDouble(root + ".ausgaben." + key + ".kosten");
                    // A product needs an item and a finite cost above zero, and the cost is capped
                    // at 4096.
                    if (item != null && cost > 0 && Double.isFinite(cost)) rule.products.add(new Product(item, Math.min(4096, cost)));
                }
                // A rule with no valid product is dropped.
                if (!rule.products.isEmpty()) custom.add(rule);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Ein ungültiges Recyclingrezept wurde übersprungen: " + id);
            }
        }
    }
}
