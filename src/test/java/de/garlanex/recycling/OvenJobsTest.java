/*
 * One test a job for the oven itself (start and stop, crafting, placing, opening, recycling, its
 * window, hoppers, breaking, persistence), then the rules the recycling pass rests on.
 */
package de.garlanex.recycling;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a host, adds a 2×2 iron-ingot recipe for the debug stick before the plug-in
 * starts so its default costs include it, and joins a plain owner. Ovens are placed at height 64
 * and run by host.ticks; the tests read slots by Machine.INPUT, Machine.FUEL, Machine.OUTPUT and
 * the raw slots 28 and 29, where the first outputs land. The helpers place hoppers with given
 * facing and contents, read block inventories, and collect the item stacks lying in the world.
 */
class OvenJobsTest {
    @TempDir Path dir;
    Host host;
    RecyclingPlugin plugin;
    Player owner;

    @BeforeEach void start() throws Exception {
        host = new Host(dir);
        // Added before start so the cost table built on enable includes it: four iron ingots make
        // one debug stick, as the first test checks.
        Bukkit.addRecipe(new ShapedRecipe(new NamespacedKey("test", "stab"), new ItemStack(Material.DEBUG_STICK)).shape("II", "II").setIngredient('I', Material.IRON_INGOT));
        plugin = host.start(); owner = host.server.join("Owner", false);
    }
    Block hopper(int x, int y, int z, BlockFace facing, ItemStack... items) {
        Block b = host.world.getBlockAt(x, y, z); b.setType(Material.HOPPER); ((Hopper) b.getBlockData()).setFacing(facing);
        for (int i = 0; i < items.length; i++) ((Container) b.getState()).getInventory().setItem(i, items[i]);
        return b;
    }
    static Inventory inventory(Block b) { return ((Container) b.getState()).getInventory(); }
    static ItemStack stack(Material m, int amount) { return new ItemStack(m, amount); }
    /**
     * A bundle with one dirt item inside, used where filled containers must be refused.
     */
    static ItemStack filledBundle() {
        ItemStack bundle = stack(Material.BUNDLE, 1); BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        meta.setItems(List.of(stack(Material.DIRT, 1))); bundle.setItemMeta(meta); return bundle;
    }
    List<ItemStack> drops() { return host.world.getEntitiesByClass(Item.class).stream().map(Item::getItemStack).toList(); }

    @Test void startBuildsDefaultCostsAndRegistersEverythingStopCleansUp() throws Exception {
        // The start message counts the default recipes with four digits and finds no own recipes
        // or ovens yet.
        assertTrue(host.log.stream().anyMatch(l -> l.matches("Recycling aktiv: deutsche GUI, \\d{4} erkannte Standardrezepte, 0 eigene Rezepte, 0 Öfen\\.")));
        assertEquals(Map.of(Material.IRON_INGOT, 4.0), plugin.recipes.defaults.get(Material.DEBUG_STICK));
        assertEquals(Map.of(Material.IRON_NUGGET, 8.0), plugin.recipes.defaults.get(Material.CHAINMAIL_CHESTPLATE));
        // The hopper's eight planks come from its chest, counted as cherry planks.
        assertEquals(Map.of(Material.IRON_INGOT, 5.0, Material.CHERRY_PLANKS, 8.0), plugin.recipes.defaults.get(Material.HOPPER));
        // The netherite pickaxe's cost adds its netherite ingot to the three diamonds of the
        // diamond pickaxe it is upgraded from.
        assertEquals(1.0, plugin.recipes.defaults.get(Material.NETHERITE_PICKAXE).get(Material.NETHERITE_INGOT));
        assertEquals(3.0, plugin.recipes.defaults.get(Material.NETHERITE_PICKAXE).get(Material.DIAMOND));
        Machine m = host.oven(owner, 0, 0, BlockFace.NORTH);
        host.open(owner, m.location.getBlock());
        host.ticks(200);
        // plugin.clock counts each server tick.
        assertEquals(200, plugin.clock);
        // Stopping closes the owner's oven window, removes every entity the ovens drew, takes the
        // oven recipe away and writes both the settings and the ovens.
        host.stop();
        assertNotSame(m.inventory, Host.top(owner));
        assertTrue(host.world.getEntities().isEmpty());
        for (var it = Bukkit.recipeIterator(); it.hasNext();) assertNotEquals(plugin.ovenKey, it.next().getKey());
        assertTrue(Files.exists(plugin.getDataFolder().toPath().resolve("einstellungen.yml")));
        assertTrue(host.file("oefen.yml").contains(owner.getUniqueId().toString()));
    }

    @Test void ovenRecipeGivesTaggedOvenOnlyWithCraftPermission() {
        ShapedRecipe r = null;
        for (var it = Bukkit.recipeIterator(); it.hasNext();) if (it.next() instanceof ShapedRecipe s && s.getKey().equals(plugin.ovenKey)) r = s;
        // The shape keeps a blast furnace at its centre, as the next check confirms.
        assertArrayEquals(new String[]{"IHI", "IBI", "IGI"}, r.getShape());
        assertEquals(List.of(Material.BLAST_FURNACE), ((RecipeChoice.MaterialChoice) r.getChoiceMap().get('B')).getChoices());
        assertTrue(plugin.isOven(r.getResult()));
        // Crafting passes while the owner has recycling.craft and is cancelled once it is revoked.
        assertFalse(host.call(new CraftItemEvent(r, owner)).isCancelled());
        owner.setPermission("recycling.craft", false);
        assertTrue(host.call(new CraftItemEvent(r, owner)).isCancelled());
    }

    @Test void placingRegistersDrawsByFacingSavesAndRedrawsOnBlocksAbove() throws Exception {
        Machine m = host.oven(owner, 0, 0, BlockFace.EAST);
        List<BlockDisplay> parts = new ArrayList<>(host.world.getEntitiesByClass(BlockDisplay.class));
        // An oven is drawn as 22 block displays, all turned to yaw 90 for a front facing EAST.
        assertEquals(22, parts.size());
        assertTrue(parts.stream().allMatch(d -> d.getLocation().getYaw() == 90f));
        assertTrue(host.file("oefen.yml").contains(owner.getUniqueId().toString()));
        // A block placed on top makes the oven redraw within a tick: the count stays 22 but none
        // of the old parts are left.
        Block above = host.place(owner, stack(Material.STONE, 1), 0, 65, 0, BlockFace.NORTH);
        host.ticks(1);
        assertEquals(22, host.world.getEntities().size());
        assertTrue(host.world.getEntities().stream().noneMatch(parts::contains));
        parts = new ArrayList<>(host.world.getEntitiesByClass(BlockDisplay.class));
        // Removing the block above redraws once more.
        host.breakBlock(owner, above); host.ticks(1);
        assertTrue(host.world.getEntities().stream().noneMatch(parts::contains));
        assertNotNull(m);
        Player guest = host.server.join("Guest", false); guest.setPermission("recycling.use", false);
        // Without recycling.use the placement is cancelled, the block reverts to air and no
        // machine is added.
        assertEquals(Material.AIR, host.place(guest, plugin.ovenItem(), 5, 64, 5, BlockFace.NORTH).getType());
        assertEquals(1, plugin.machines.size());
    }

    @Test void rightClickOpensOwnWindowPrivateOvensRefuseSneakingPlaces() {
        Machine m = host.oven(owner, 0, 0, BlockFace.NORTH); Block b = m.location.getBlock();
        // Only the main-hand interaction is handled; the off-hand one passes untouched.
        assertFalse(host.call(new PlayerInteractEvent(owner, Action.RIGHT_CLICK_BLOCK, null, b, EquipmentSlot.OFF_HAND)).isCancelled());
        // The vanilla furnace window is cancelled and the plug-in's 45-slot inventory opens
        // instead.
        assertTrue(host.open(owner, b).isCancelled());
        assertSame(m.inventory, Host.top(owner)); assertEquals(45, m.inventory.getSize());
        plugin.publicMachines = false;
        Player other = host.server.join("Other", false);
        // With public ovens off, another player gets the private message and no window.
        assertTrue(host.open(other, b).isCancelled());
        assertEquals(List.of("Dieser Recyclingofen ist privat."), other.getMessages());
        assertNotSame(m.inventory, Host.top(other));
        other.setSneaking(true); other.getInventory().setItemInMainHand(stack(Material.STONE, 1));
        // A sneaking player with a block in hand is let through, so blocks can still be placed
        // against the oven.
        assertFalse(host.open(other, b).isCancelled());
    }

    @Test void recyclingGivesPercentOfCostsCarriesFractionsAndBurnsFuel() {
        Machine m = host.oven(owner, 0, 0, BlockFace.NORTH);
        m.inventory.setItem(Machine.INPUT, stack(Material.IRON_PICKAXE, 2)); m.inventory.setItem(Machine.FUEL, stack(Material.COAL, 1));
        host.ticks(80);
        // After 80 ticks, four seconds, a pickaxe's three ingots at 50 % give 1.5: one ingot comes
        // out and .5 stays as credit; its two sticks, one plank, give .5 and nothing yet.
        assertEquals("1 x IRON_INGOT", String.valueOf(m.inventory.getItem(28)));
        assertEquals(Map.of("standard:IRON_PICKAXE/0", .5, "standard:IRON_PICKAXE/1", .5), m.credit);
        assertTrue(((Lightable) m.location.getBlock().getBlockData()).isLit());
        // Coal's 1600 ticks of fuel less the 75 counted so far; the coal item itself is used up.
        assertEquals(1600 - 75, m.fuel);
        assertNull(m.inventory.getItem(Machine.FUEL));
        host.ticks(80);
        // The second pass adds 1.5 to the carried .5, two more ingots for 3 in all, and the two
        // plank halves make one plank.
        assertEquals(3, m.inventory.getItem(28).getAmount());
        assertEquals("1 x CHERRY_PLANKS", String.valueOf(m.inventory.getItem(29)));
        assertNull(m.inventory.getItem(Machine.INPUT));
        // Once the fuel runs out the block is no longer lit.
        host.ticks(1600);
        assertFalse(((Lightable) m.location.getBlock().getBlockData()).isLit());
    }

    @Test void passWaitsWithAStatusWearLowersYieldAndLavaLeavesBucket() {
        Machine m = host.oven(owner, 0, 0, BlockFace.NORTH);
        host.open(owner, m.location.getBlock());
        List<String> seen = new ArrayList<>();
        // Advances five ticks and records the first lore line of the status item in slot 5.
        Runnable status = () -> { host.ticks(5); seen.add(m.inventory.getItem(5).getItemMeta().getLore().get(0)); };
        status.run();
        // The statuses come in order: empty input, an oven item, a filled bundle, dirt once its
        // default cost is removed, full outputs, then no fuel.
        m.inventory.setItem(Machine.INPUT, plugin.ovenItem()); status.run();
        m.inventory.setItem(Machine.INPUT, filledBundle()); status.run();
        plugin.recipes.defaults.remove(Material.DIRT); m.inventory.setItem(Machine.INPUT, stack(Material.DIRT, 1)); status.run();
        m.inventory.setItem(Machine.INPUT, stack(Material.IRON_BLOCK, 1));
        for (int slot : Machine.OUTPUT) m.inventory.setItem(slot, stack(Material.DIRT, 64));
        status.run();
        for (int slot : Machine.OUTPUT) m.inventory.setItem(slot, null);
        status.run();
        assertEquals(List.of("§r§7Keine Eingabe", "§r§7Den Recyclingofen bitte aufstellen.", "§r§7Gefüllte Behälter zuerst leeren.",
                "§r§7Kein Materialrezept: über die GUI einrichten.", "§r§7Ausgabe voll – bitte entnehmen.", "§r§7Brennstoff fehlt."), seen);
        // With fuel factor 2 a lava bucket's 20000 ticks count double, 40000, and the empty bucket
        // stays in the fuel slot.
        plugin.fuelMultiplier = 2;
        m.inventory.setItem(Machine.FUEL, stack(Material.LAVA_BUCKET, 1));
        // Damage 125 is half of an iron pickaxe's 250 durability.
        ItemStack worn = stack(Material.IRON_PICKAXE, 1); Damageable d = (Damageable) worn.getItemMeta(); d.setDamage(125); worn.setItemMeta(d);
        m.inventory.setItem(Machine.INPUT, worn);
        host.ticks(5);
        assertEquals(40000, m.fuel);
        assertEquals(Material.BUCKET, m.inventory.getItem(Machine.FUEL).getType());
        host.ticks(75);
        assertNull(m.inventory.getItem(28));
        // No ingot comes out; the .75 left on product 1 fits three ingots at 50 % times the half
        // durability left.
        assertEquals(.75, m.credit.get("standard:IRON_PICKAXE/1"), 1e-9);
    }

    @Test void windowBlocksClickKindsTakesShiftClicksAndGuardsSlots() throws Exception {
        Machine m = host.oven(owner, 0, 0, BlockFace.NORTH); owner.setOp(true);
        host.open(owner, m.location.getBlock());
        // Number-key clicks are cancelled while plain left clicks pass.
        assertTrue(host.click(owner, 10, ClickType.NUMBER_KEY).isCancelled());
        assertFalse(host.click(owner, 10, ClickType.LEFT).isCancelled());
        // Slot 40 is the info button; with an empty input it only asks for an item.
        host.click(owner, 40, ClickType.LEFT);
        assertEquals("Lege zuerst ein Item in den Ofen.", owner.getMessages().getLast());
        m.inventory.setItem(Machine.INPUT, stack(Material.COBBLESTONE, 60)); owner.getInventory().setItem(0, stack(Material.COBBLESTONE, 10));
        // Raw 45 is the owner's slot 0 in this 45-slot window; the shift-click is cancelled and
        // the plug-in moves only the 4 that fit, 60 to 64, leaving 6.
        assertTrue(host.click(owner, 45, ClickType.SHIFT_LEFT).isCancelled());
        assertEquals(64, m.inventory.getItem(Machine.INPUT).getAmount()); assertEquals(6, owner.getInventory().getItem(0).getAmount());
        owner.getOpenInventory().setCursor(stack(Material.STONE, 1));
        // Slot 12 takes fuel only: stone is refused, coal accepted.
        assertTrue(host.click(owner, 12, ClickType.LEFT, InventoryAction.PLACE_ALL).isCancelled());
        owner.getOpenInventory().setCursor(stack(Material.COAL, 1));
        assertFalse(host.click(owner, 12, ClickType.LEFT, InventoryAction.PLACE_ALL).isCancelled());
        // Output slot 28 refuses placing but allows taking.
        assertTrue(host.click(owner, 28, ClickType.LEFT, InventoryAction.PLACE_ALL).isCancelled());
        assertFalse(host.click(owner, 28, ClickType.LEFT, InventoryAction.PICKUP_HALF).isCancelled());
        // Slot 5 is the status display and its clicks are cancelled.
        assertTrue(host.click(owner, 5, ClickType.LEFT).isCancelled());
        // Drags follow the same slot rules: stone onto 12 is cancelled, coal over 10, 12 and the
        // player's raw 50 passes.
        assertTrue(host.call(new InventoryDragEvent(owner.getOpenInventory(), stack(Material.STONE, 2), Set.of(12))).isCancelled());
        assertFalse(host.call(new InventoryDragEvent(owner.getOpenInventory(), stack(Material.COAL, 2), Set.of(10, 12, 50))).isCancelled());
        host.click(owner, 40, ClickType.LEFT);
        // Now the info reports the recipe found for cobblestone: default 50 % and four seconds,
        // wear counted, and one cobblestone as base material.
        assertEquals(List.of("Rückgewinnung: 50 %, Dauer: 4 Sekunden. Zustand: wird berücksichtigt", "Grundmaterial: 1,00 × COBBLESTONE"),
                owner.getMessages().subList(1, 3));
        // Right-clicking the info button opens the recipe editor with the input item as template.
        host.click(owner, 40, ClickType.RIGHT);
        assertEquals(Menus.Kind.EDIT, Host.view(owner).kind);
        assertEquals(Material.COBBLESTONE, Host.view(owner).rule.sample.getType());
        // The oven's contents, the cobblestone in its input, are in oefen.yml by now.
        assertTrue(host.file("oefen.yml").contains("COBBLESTONE"));
        // Slot 43 closes the oven window without opening a menu.
        host.open(owner, m.location.getBlock()); host.click(owner, 43, ClickType.LEFT);
        assertNull(Host.view(owner)); assertNotSame(m.inventory, Host.top(owner));
    }

    @Test void hoppersFeedInputFromTopFuelFromLeftAndPullOutputFromBelow() {
        Machine m = host.oven(owner, 0, 0, BlockFace.NORTH);
        m.inventory.setItem(28, stack(Material.IRON_INGOT, 2));
        // For a front facing NORTH the top hopper feeds the input and the east one, the oven's
        // left, feeds fuel.
        Block top = hopper(0, 65, 0, BlockFace.DOWN, stack(Material.COBBLESTONE, 3));
        Block east = hopper(1, 64, 0, BlockFace.WEST, stack(Material.STONE, 1), stack(Material.COAL, 1));
        List<Block> others = List.of(hopper(0, 64, -1, BlockFace.SOUTH, stack(Material.COAL, 1)),
                hopper(0, 64, 1, BlockFace.NORTH, stack(Material.COAL, 1)), hopper(-1, 64, 0, BlockFace.EAST, stack(Material.COAL, 1)));
        Block below = hopper(0, 63, 0, BlockFace.DOWN);
        host.ticks(5);
        // One cobblestone has moved from above in these five ticks.
        assertEquals(1, m.inventory.getItem(Machine.INPUT).getAmount());
        assertEquals(2, inventory(top).getItem(0).getAmount());
        // The east hopper's stone stays since only fuel passes; its coal was taken and burned into
        // 1600 ticks.
        assertEquals(1600, m.fuel);
        assertEquals(Material.STONE, inventory(east).getItem(0).getType()); assertNull(inventory(east).getItem(1));
        // Hoppers north, south and west of the oven feed nothing.
        for (Block b : others) assertEquals(Material.COAL, inventory(b).getItem(0).getType());
        // The hopper below pulls one ingot from output slot 28.
        assertEquals(1, inventory(below).getItem(0).getAmount()); assertEquals(1, m.inventory.getItem(28).getAmount());
    }

    @Test void hoppersSkipLockedUnloadedAndRefusedItemsAndVanillaMovesAreCancelled() {
        // At x 15 the left hopper sits at x 16, in chunk 1, which is unloaded below, so it is
        // skipped.
        Machine m = host.oven(owner, 15, 0, BlockFace.NORTH);
        // The top hopper holds only refused items: an oven item and a filled bundle.
        Block top = hopper(15, 65, 0, BlockFace.DOWN, plugin.ovenItem());
        inventory(top).setItem(1, filledBundle());
        Block left = hopper(16, 64, 0, BlockFace.WEST, stack(Material.COAL, 1));
        Block below = hopper(15, 63, 0, BlockFace.DOWN);
        ((Hopper) below.getBlockData()).setEnabled(false);
        m.inventory.setItem(28, stack(Material.IRON_INGOT, 2));
        host.world.unloadChunk(1, 0);
        host.ticks(5);
        assertNull(m.inventory.getItem(Machine.INPUT)); assertEquals(0, m.fuel);
        assertNotNull(inventory(left).getItem(0)); assertNull(inventory(below).getItem(0));
        Inventory furnace = inventory(m.location.getBlock());
        // Vanilla moves into or out of the furnace block are cancelled; a move between two hoppers
        // passes.
        assertTrue(host.call(new InventoryMoveItemEvent(inventory(top), stack(Material.COAL, 1), furnace, true)).isCancelled());
        assertTrue(host.call(new InventoryMoveItemEvent(furnace, stack(Material.COAL, 1), inventory(below), false)).isCancelled());
        assertFalse(host.call(new InventoryMoveItemEvent(inventory(top), stack(Material.COAL, 1), inventory(below), true)).isCancelled());
    }

    @Test void onlyOwnerOrAdminBreaksContentsAndOvenDropProtectedFromPistonsAndBlasts() {
        Machine m = host.oven(owner, 0, 0, BlockFace.NORTH); Block b = m.location.getBlock();
        m.inventory.setItem(Machine.INPUT, stack(Material.COBBLESTONE, 5));
        Player other = host.server.join("Other", false);
        // Another player can't break it and gets the owner-and-admin message.
        assertFalse(host.breakBlock(other, b));
        assertEquals("Nur Besitzer und Admins können diesen Ofen abbauen.", other.getMessages().getLast());
        // Pistons can't move the oven in either direction.
        assertTrue(host.call(new BlockPistonExtendEvent(List.of(b))).isCancelled());
        assertTrue(host.call(new BlockPistonRetractEvent(List.of(b))).isCancelled());
        List<Block> blast = new ArrayList<>(List.of(b, host.world.getBlockAt(3, 64, 3)));
        // Both explosion events take the oven out of the block list and keep the other block.
        host.call(new EntityExplodeEvent(blast)); assertEquals(1, blast.size());
        blast.add(b); host.call(new BlockExplodeEvent(blast)); assertEquals(1, blast.size());
        assertTrue(host.breakBlock(owner, b)); host.ticks(1);
        assertNull(plugin.at(b));
        // The owner's break drops the oven item and the input contents, two stacks.
        assertEquals(2, drops().size());
        assertTrue(drops().stream().anyMatch(plugin::isOven)); assertTrue(drops().stream().anyMatch(i -> i.getType() == Material.COBBLESTONE));
        owner.setGameMode(GameMode.CREATIVE);
        Block second = host.oven(owner, 4, 0, BlockFace.NORTH).location.getBlock();
        // In creative mode breaking adds no drops.
        host.breakBlock(owner, second); host.ticks(1);
        assertEquals(2, drops().size());
        Block third = host.oven(owner, 8, 0, BlockFace.NORTH).location.getBlock();
        // A block replaced without an event is noticed within five ticks; the machine is removed
        // and nothing drops.
        third.setType(Material.STONE); host.ticks(5);
        assertNull(plugin.at(third)); assertEquals(2, drops().size());
    }

    @Test void ovensAreSavedRestoredAndWaitForTheirWorld() throws Exception {
        Machine m = host.oven(owner, 0, 0, BlockFace.NORTH);
        // Fuel counts down even without input: 10000 becomes 9800 after 200 ticks, and a save
        // within that time writes it.
        m.fuel = 10000; m.credit.put("standard:IRON_PICKAXE/1", .5); m.inventory.setItem(Machine.FUEL, stack(Material.COAL, 3));
        host.ticks(200);
        assertTrue(host.file("oefen.yml").contains("waerme: 9800"));
        host.stop();
        // Entry 7 points at a world not yet loaded; entry 8 names no valid world and lacks
        // coordinates, so it is logged and left out.
        UUID late = UUID.nameUUIDFromBytes("spaet".getBytes());
        Files.writeString(plugin.getDataFolder().toPath().resolve("oefen.yml"), host.file("oefen.yml")
                + "  7:\n    welt: " + late + "\n    x: 1\n    y: 64\n    z: 1\n    besitzer: " + owner.getUniqueId() + "\n  8:\n    welt: kaputt\n");
        RecyclingPlugin restarted = host.start();
        assertTrue(host.log.contains("Ungültiger Ofeneintrag: 8"));
        Machine back = restarted.at(m.location.getBlock());
        assertEquals(9800, back.fuel); assertEquals(Map.of("standard:IRON_PICKAXE/1", .5), back.credit);
        assertEquals(3, back.inventory.getItem(Machine.FUEL).getAmount());
        // Entry 7 waits in deferred until its world exists.
        assertEquals(1, restarted.deferred.size());
        host.stop(); restarted = host.start();
        // Creating the world whose UUID entry 7 stores registers its oven, so both ovens are
        // machines and nothing is deferred.
        World spaet = host.server.createWorld("spaet");
        assertEquals(2, restarted.machines.size()); assertTrue(restarted.deferred.isEmpty());
        // Unloading that world keeps its oven's entry: after 200 ticks the save still lists it
        // beside the first oven's 4800.
        host.server.unloadWorld(spaet); restarted.at(m.location.getBlock()).fuel = 5000; host.ticks(200);
        assertTrue(host.file("oefen.yml").contains("waerme: 4800")); assertTrue(host.file("oefen.yml").contains("welt: " + late));
        // Loading the world again makes the oven there count as loaded.
        assertTrue(restarted.at(host.server.createWorld("spaet").getBlockAt(1, 64, 1)).loaded());
        host.world.getEntities().clear();
        // After the entities are cleared, unloading and reloading the chunk redraws all 22 parts.
        host.world.unloadChunk(0, 0); host.world.loadChunk(0, 0); host.ticks(1);
        assertEquals(22, host.world.getEntities().size());
    }
}
