/*
 * The rules the jobs rest on, apart from a running plug-in: recovery math, version order and the
 * update reply's checks, hopper moves, the default cost table and recipe costs, output merging and
 * burn times, and the English templates.
 */
package de.garlanex.recycling;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test calls one rule or one small object directly; the two that need inventories or a world
 * first construct a Server, which makes itself the server that Bukkit's static calls use.
 */
class RulesTest {
    /**
     * One key serves every recipe built below, because none of them is registered with a server.
     */
    static final NamespacedKey KEY = new NamespacedKey("test", "rezept");

    @Test void recoveryScalesByPercentAndWearAndCarriesTheRest() {
        // Matches 3 × 50 % × (100 − 20) / 100 + .5 carried = 1.7, which splits into 1 whole item
        // and .7 carried on; round hides the floating-point error in the .7.
        assertEquals(new RecoveryMath.Result(1, .7), round(RecoveryMath.recover(3, 50, 100, 20, .5)));
        // 1 × 70 % + .3 reaches exactly 1, so nothing is left over; with 0 and 0 as the wear
        // values, no wear applies.
        assertEquals(new RecoveryMath.Result(1, 0), round(RecoveryMath.recover(1, 70, 0, 0, .3)));
        // With 15 above 10 in the wear values, the result is 0 items, never a negative count, so
        // no rounding is needed.
        assertEquals(new RecoveryMath.Result(0, 0), RecoveryMath.recover(4, 100, 10, 15, 0));
        // 150 % still gives back only the 2 items put in, so the percentage counts as at most 100.
        assertEquals(new RecoveryMath.Result(2, 0), RecoveryMath.recover(2, 150, 0, 0, 0));
        // A negative or NaN first argument, or a carried rest outside [0, 1), is refused with
        // IllegalArgumentException.
        for (double[] bad : new double[][]{{-1, 0}, {Double.NaN, 0}, {1, 1}, {1, -.1}})
            assertThrows(IllegalArgumentException.class, () -> RecoveryMath.recover(bad[0], 50, 0, 0, bad[1]));
    }
    /**
     * Rounds the remainder to nine decimals so that record equality ignores floating-point noise;
     * the item count is kept as it is.
     */
    static RecoveryMath.Result round(RecoveryMath.Result r) { return new RecoveryMath.Result(r.items(), Math.round(r.remainder() * 1e9) / 1e9); }

    @Test void versionsOrderByNumbersThenPreReleasesThenBuilds() {
        // Each row gives the candidate's version and build, then the current version and build,
        // then whether the candidate counts as newer. Numbers compare numerically (1.10 after
        // 1.9). A higher build decides between equal versions. 1.2.0 equals 1.2. A pre-release
        // sorts before its release whatever the build. Numeric pre-release parts compare as
        // numbers and sort below text. 1.2-26.3 with the higher build still counts as newer than
        // 1.2. A malformed version such as "2.0 " or "v2" is never newer.
        Object[][] cases = {{"1.10", 1L, "1.9", 5L, true}, {"1.2", 5L, "1.2", 3L, true}, {"1.2.0", 2L, "1.2", 2L, false},
                {"1.2-beta", 9L, "1.2", 1L, false}, {"1.2", 1L, "1.2-beta", 9L, true}, {"1.2-rc.10", 1L, "1.2-rc.2", 1L, true},
                {"1.2-beta.1", 1L, "1.2-beta", 1L, true}, {"1.2-1", 1L, "1.2-alpha", 1L, false}, {"1.2-26.3", 2L, "1.2", 1L, true},
                {"2.0", 0L, "1.0", 0L, false}, {"2.0 ", 3L, "1.0", 1L, false}, {"v2", 3L, "1.0", 1L, false}};
        // The row itself is the failure message, so a broken case names its inputs.
        for (Object[] c : cases) assertEquals(c[4], UpdateVersion.newer((String) c[0], (Long) c[1], (String) c[2], (Long) c[3]), List.of(c).toString());
    }

    @Test void updateReplyIsRefusedUnlessItIsANewerReleaseOnTheUpdateHost() throws Exception {
        // The reply the checker accepts: schema 1, the matching plug-in, Minecraft 26.3, a
        // platform list holding spigot, and an https link on updates.example with no port or user
        // part.
        String ok = "{\"schema\":1,\"plugin\":\"recycling\",\"minecraft\":\"26.3\",\"platforms\":[\"spigot\"],\"version\":\"1.1.0\",\"build\":3,\"url\":\"https://updates.example/r\"}";
        // Decoding against current 1.0.0 build 1 yields the version, build and link as a Release.
        assertEquals(new UpdateChecker.Release("1.1.0", 3, "https://updates.example/r"), UpdateChecker.decode(ok, "recycling", "spigot", "1.0.0", 1));
        // Each variant breaks one rule and must give null rather than an exception: another host,
        // plain http, an explicit port, user info before the host, schema 2, another Minecraft
        // version, a list without spigot, an older version, a JSON array, and the valid reply
        // padded with 32 768 spaces, so an over-long reply is refused even when its content is
        // valid.
        for (String bad : List.of(ok.replace("//updates.example", "//evil.example"), ok.replace("https:", "http:"), ok.replace("example/", "example:8443/"),
                ok.replace("//updates", "//a@updates"), ok.replace("\"schema\":1", "\"schema\":2"), ok.replace("26.3", "26.2"), ok.replace("[\"spigot\"]", "[\"paper\"]"),
                ok.replace("1.1.0", "0.9"), "[]", ok + " ".repeat(32_768)))
            assertNull(UpdateChecker.decode(bad, "recycling", "spigot", "1.0.0", 1), bad);
    }

    @Test void hopperTransferMovesOneItemWithinLimitsAndStopsOnAVeto(@TempDir Path dir) {
        // Constructed only so that it becomes Bukkit's static server; the reference is not kept.
        new Server(dir.toFile());
        Inventory from = new Inventory(null, 5, "von"), to = new Inventory(null, 1, "nach");
        from.setItem(0, new ItemStack(Material.STONE, 3)); from.setItem(1, new ItemStack(Material.ENDER_PEARL, 5));
        // Slots the move may draw from and fill, given as index arrays into the two inventories.
        int[] source = {0, 1}, target = {0};
        // The filter skips the stone in slot 0, so the pearl is offered; a listener that cancels
        // the event makes the move fail.
        assertFalse(HopperTransfer.moveOne(from, source, to, target, true, s -> s.getType() != Material.STONE, e -> e.setCancelled(true)));
        // A listener that changes the offered item's amount also stops the move; the next line
        // confirms that nothing arrived and all 5 pearls remain.
        assertFalse(HopperTransfer.moveOne(from, source, to, target, true, s -> s.getType() != Material.STONE, e -> e.getItem().setAmount(2)));
        assertNull(to.getItem(0)); assertEquals(5, from.getItem(1).getAmount());
        // 15 pearls leave room for one more, since pearls stack to 16.
        to.setItem(0, new ItemStack(Material.ENDER_PEARL, 15));
        assertTrue(HopperTransfer.moveOne(from, source, to, target, true, s -> s.getType() != Material.STONE, e -> {}));
        // One pearl moved, 15 to 16 and 5 to 4, while the filtered stone stayed put.
        assertEquals(16, to.getItem(0).getAmount()); assertEquals(4, from.getItem(1).getAmount()); assertEquals(3, from.getItem(0).getAmount());
        // With the target at 16 no further pearl fits, so the move reports false.
        assertFalse(HopperTransfer.moveOne(from, source, to, target, true, s -> s.getType() != Material.STONE, e -> {}));
    }

    /**
     * Builds a cost table whose recipes object holds HOPPER, the extra entries and outputs − 1
     * filler entries, so table(900, …, "") has exactly 900 entries.
     */
    static String table(int outputs, String hopper, String extra) {
        StringBuilder json = new StringBuilder("{\"recipes\":{\"HOPPER\":" + hopper + extra);
        for (int i = 1; i < outputs; i++) json.append(",\"UNBEKANNT_").append(i).append("\":{\"STONE\":1}");
        return json.append("}}").toString();
    }
    @Test void baselineTableIsCheckedWhole() throws Exception {
        String hopper = "{\"IRON_INGOT\":5,\"OAK_PLANKS\":4,\"SPRUCE_PLANKS\":4}";
        String eight = ",\"STONE\":{" + String.join(",", List.of("\"DIRT\":1", "\"SAND\":1", "\"GRAVEL\":1", "\"COAL\":1", "\"STICK\":1", "\"PAPER\":1", "\"CLAY_BALL\":1", "\"BRICK\":1")) + "}";
        // HOPPER plus the eight-material STONE plus 899 fillers: 901 entries in all.
        Map<Material, Map<Material, Double>> read = RecipeMaterials.baseline(new StringReader(table(900, hopper, eight)));
        // Only HOPPER survives; the filler names and the STONE entry with eight materials are left
        // out of the result instead of making the read fail.
        assertEquals(Map.of(Material.HOPPER, Map.of(Material.IRON_INGOT, 5.0, Material.OAK_PLANKS, 4.0, Material.SPRUCE_PLANKS, 4.0)), read);
        // Any one fault refuses the whole table: only 899 entries, HOPPER without its spruce
        // planks, an unknown material name, or an amount of 0.
        for (String bad : List.of(table(899, hopper, ""), table(900, "{\"IRON_INGOT\":5,\"OAK_PLANKS\":4}", ""), table(900, hopper, ",\"STONE\":{\"NICHTS\":1}"), table(900, hopper, ",\"STONE\":{\"DIRT\":0}")))
            assertThrows(IllegalArgumentException.class, () -> RecipeMaterials.baseline(new StringReader(bad)));
    }

    @Test void recipeCostTakesTheCheapestChoicePerSlotDividedByTheResultCount() {
        // Spruce planks are priced in iron; oak planks and stone are priced in themselves.
        Map<Material, Map<Material, Double>> known = Map.of(Material.SPRUCE_PLANKS, Map.of(Material.IRON_INGOT, 1.0), Material.OAK_PLANKS, Map.of(Material.OAK_PLANKS, 1.0),
                Material.STONE, Map.of(Material.STONE, 1.0));
        // Two slots, each taking spruce or oak planks, make 4 sticks.
        ShapedRecipe sticks = new ShapedRecipe(KEY, new ItemStack(Material.STICK, 4)).shape("P", "P").setIngredient('P', new RecipeChoice.MaterialChoice(Material.SPRUCE_PLANKS, Material.OAK_PLANKS));
        // The oak choice wins in both slots over the iron-priced spruce, and 2 × 1 oak plank / 4
        // sticks = .5 per stick.
        assertEquals(Map.of(Material.OAK_PLANKS, .5), RecipeMaterials.cost(sticks, known));
        ItemStack named = new ItemStack(Material.STONE); ItemMeta meta = named.getItemMeta(); meta.setDisplayName("Besonders"); named.setItemMeta(meta);
        // An exact choice of an item with a display name cannot be costed, so the recipe gets
        // null.
        assertNull(RecipeMaterials.cost(new ShapelessRecipe(KEY, new ItemStack(Material.DIRT)).addIngredient(new RecipeChoice.ExactChoice(named)), known));
        // An ingredient missing from the known costs also makes the whole recipe null.
        assertNull(RecipeMaterials.cost(new ShapelessRecipe(KEY, new ItemStack(Material.DIRT)).addIngredient(new RecipeChoice.MaterialChoice(Material.DIAMOND)), known));
        // An exact choice of a plain stack is costed like its material.
        assertEquals(Map.of(Material.STONE, 1.0), RecipeMaterials.cost(new ShapelessRecipe(KEY, new ItemStack(Material.DIRT)).addIngredient(new RecipeChoice.ExactChoice(new ItemStack(Material.STONE))), known));
        ShapelessRecipe many = new ShapelessRecipe(KEY, new ItemStack(Material.DIRT));
        Map<Material, Map<Material, Double>> eight = new HashMap<>();
        // Eight distinct ingredients, each costing itself, taken from the Material constants at
        // indexes 1 to 8.
        for (int i = 1; i <= 8; i++) { eight.put(Material.values()[i], Map.of(Material.values()[i], 1.0)); many.addIngredient(new RecipeChoice.MaterialChoice(Material.values()[i])); }
        // Eight distinct output materials are too many, so the cost is null even though every
        // ingredient is known.
        assertNull(RecipeMaterials.cost(many, eight));
    }

    @Test void outputTopsUpStacksBeforeEmptySlotsAndRefusesWhatDoesNotFit(@TempDir Path dir) {
        Server server = new Server(dir.toFile());
        // A machine placed in a freshly created world; only its inventory is used below.
        Machine m = new Machine(null, new Location(server.createWorld("w"), 0, 64, 0), UUID.randomUUID());
        // Slot 29 starts 4 short of a full iron stack.
        m.inventory.setItem(29, new ItemStack(Material.IRON_INGOT, 60));
        // Trace: 4 of the 6 iron top slot 29 up to 64, the other 2 take the first empty slot, and
        // the 20 pearls split into 16 and 4 at their stack limit of 16.
        ItemStack[] out = m.mergeOutput(List.of(new ItemStack(Material.IRON_INGOT, 6), new ItemStack(Material.ENDER_PEARL, 20)));
        // The three slots that received nothing stay null.
        assertEquals("[2 x IRON_INGOT, 64 x IRON_INGOT, 16 x ENDER_PEARL, 4 x ENDER_PEARL, null, null, null]", Arrays.toString(out));
        // mergeOutput only plans the result and leaves the inventory itself unchanged.
        assertNull(m.inventory.getItem(28));
        for (int slot : Machine.OUTPUT) m.inventory.setItem(slot, new ItemStack(Material.DIRT, 64));
        // With every output slot full of other items, not even one ingot fits, and the whole merge
        // is refused with null.
        assertNull(m.mergeOutput(List.of(new ItemStack(Material.IRON_INGOT, 1))));
    }

    @Test void burnTimesFollowTheNameRulesInOrder() {
        // Expected burn ticks: hanging signs get 800 while other signs get 200, so the more
        // specific name rule must be checked first.
        Map<Material, Integer> times = Map.of(Material.ACACIA_HANGING_SIGN, 800, Material.OAK_SIGN, 200, Material.OAK_SLAB, 150, Material.WHITE_CARPET, 67,
                Material.BAMBOO_RAFT, 1200, Material.WOODEN_PICKAXE, 200, Material.OAK_PLANKS, 300, Material.LAVA_BUCKET, 20000, Material.BLAZE_ROD, 2400);
        // The material name is the failure message.
        times.forEach((m, t) -> assertEquals(t, Machine.burnTime(m), m.name()));
    }

    @Test void englishTemplatesCarryValuesAndTheMoreSpecificWins() {
        // The language is global state; the finally block restores German so that later tests see
        // the default.
        Lang.use("en");
        try {
            // The longer template that contains "Rückgabe 3" wins over the shorter one, and the
            // number is carried into the English text.
            assertEquals("Select output 3", Lang.text("Rückgabe 3 auswählen"));
            assertEquals("Output 3", Lang.text("Rückgabe 3"));
            // Several values, including the word ignored, pass through into their English
            // positions.
            assertEquals("Recovery: 50 %, duration: 4 seconds. Condition: ignored", Lang.text("Rückgewinnung: 50 %, Dauer: 4 Sekunden. Zustand: ignored"));
            // Version, build number and link are all carried across.
            assertEquals("Update available: 1.1 (build 2). https://updates.example/x", Lang.text("Update verfügbar: 1.1 (Build 2). https://updates.example/x"));
            // Text without a template comes back unchanged.
            assertEquals("Hallo", Lang.text("Hallo"));
            // An unsupported language is refused rather than falling back.
            assertThrows(IllegalArgumentException.class, () -> Lang.use("fr"));
        } finally { Lang.use("de"); }
        // Under German, the keys themselves are the output.
        assertEquals("Rückgabe 3", Lang.text("Rückgabe 3"));
    }
}
