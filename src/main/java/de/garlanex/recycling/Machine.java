/*
 * Models one recycling oven block: a 45-slot menu with input, fuel and output slots, plus fuel and
 * progress counters. Each tick services adjacent hoppers and checks the input. It then computes
 * recovered products with RecoveryMath and advances progress only when the output can take them
 * and fuel is burning. On completion it consumes one input, writes the output and commits the
 * fractional credit. Fuel and progress count twentieths of a second and move by 5 per call.
 */
package de.garlanex.recycling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Container;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;

final class Machine implements InventoryHolder {
    /**
     * INPUT, FUEL and OUTPUT are the only working slots; decorate fills every other slot with
     * icons.
     */
    static final int INPUT = 10, FUEL = 12;
    static final int[] OUTPUT = {28, 29, 30, 31, 32, 33, 34};
    final RecyclingPlugin plugin;
    final Location location;
    final UUID owner;
    final String id;
    Inventory inventory;
    /**
     * Holds the fractional recovery left over for each recipe product, keyed "recipeId/index", so
     * partial material carries into the next pass.
     */
    final Map<String, Double> credit = new HashMap<>();
    final List<UUID> displays = new ArrayList<>();
    int fuel = 0, progress = 0;
    ItemStack previous;
    String recipeId = "";
    /**
     * Holds the clock value at which hoppers are next serviced; tick services them every 8 clock
     * units.
     */
    long nextHopperTick;
    String lastResult = "Noch kein Durchgang abgeschlossen.";

    Machine(RecyclingPlugin p, Location l, UUID owner) {
        plugin = p;
        // The location is stored as the whole-block position, so key and block lookups use the
        // same coordinates.
        location = new Location(l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
        this.owner = owner;
        id = key(l);
        inventory = Bukkit.createInventory(this, 45, Lang.text("§2Recyclingofen"));
        decorate("Bereit");
    }
    /**
     * An inventory's title is fixed when it is created, so a language change needs a new one.
     * Working-slot contents are copied and viewers closed before the swap, then viewers reopen the
     * new inventory so nobody keeps the old one.
     */
    void refreshLanguage() {
        ArrayList<HumanEntity> viewers = new ArrayList<>(inventory.getViewers());
        HashMap<Integer, ItemStack> contents = new HashMap<>();
        for (int slot : new int[]{INPUT, FUEL, 28, 29, 30, 31, 32, 33, 34}) { ItemStack item = inventory.getItem(slot); if (item != null) contents.put(slot, item.clone()); }
        for (HumanEntity viewer : viewers) viewer.closeInventory();
        inventory = Bukkit.createInventory(this, 45, Lang.text("§2Recyclingofen"));
        decorate("Bereit");
        contents.forEach(inventory::setItem);
        for (HumanEntity viewer : viewers) viewer.openInventory(inventory);
    }
    static String key(Location l) { return l.getWorld().getUID() + ":" + l.getBlockX() + ":" + l.getBlockY() + ":" + l.getBlockZ(); }
    public Inventory getInventory() { return inventory; }
    boolean loaded() { return location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4); }
    boolean canUse(Player p) { return p.hasPermission("recycling.admin") || owner.equals(p.getUniqueId()) || plugin.publicMachines; }

    void decorate(String status) {
        // Working slots are skipped so their items are never overwritten by panes.
        for (int i = 0; i < 45; i++) if (i != INPUT && i != FUEL && !output(i)) inventory.setItem(i, RecyclingPlugin.icon(Material.GRAY_STAINED_GLASS_PANE, " "));
        inventory.setItem(1, RecyclingPlugin.icon(Material.HOPPER, "Eingabe", "Oben ein Item einlegen."));
        inventory.setItem(3, RecyclingPlugin.icon(Material.COAL, "Brennstoff", "Kohle, Holz und andere Ofenbrennstoffe."));
        inventory.setItem(5, RecyclingPlugin.icon(Material.LIME_DYE, "Rückgewinnung", status, "Restwärme: " + Math.max(0, fuel / 20) + " Sekunden"));
        inventory.setItem(37, RecyclingPlugin.icon(Material.BOOK, "So funktioniert es", "Trichter oben: alle Items zum Recyceln.", "Trichter links: Brennstoff zuführen.", "Bögen, Wolle und Holz werden recycelt.", "Trichter unten: Material zur Kiste abführen.", "Redstone sperrt den jeweiligen Trichter."));
        inventory.setItem(40, RecyclingPlugin.icon(Material.COMPARATOR, "Rezept ansehen / bearbeiten", "Rechtsklick als Admin: Rezept bearbeiten.", "Linksklick: Rückgewinnung anzeigen."));
        inventory.setItem(43, RecyclingPlugin.icon(Material.BARRIER, "Schließen"));
    }
    static boolean output(int slot) { for (int s : OUTPUT) if (slot == s) return true; return false; }

    void tick() {
        if (!loaded()) return;
        // A machine whose block is no longer a blast furnace is handed to plugin.remove, and
        // nothing else runs.
        if (location.getBlock().getType() != Material.BLAST_FURNACE) { plugin.remove(this, false); return; }
        long now = plugin.clock;
        if (now >= nextHopperTick) { HopperAutomation.tick(this); nextHopperTick = now + 8L; }
        // Fuel burns down on every loaded call, even with no input or a full output.
        if (fuel > 0) fuel = Math.max(0, fuel - 5);
        ItemStack input = inventory.getItem(INPUT);
        if (input == null || input.getType().isAir()) { progress = 0; previous = null; status("Keine Eingabe"); return; }
        if (plugin.isOven(input)) { status("Den Recyclingofen bitte aufstellen."); return; }
        if (plugin.protectContents && hasContents(input)) { status("Gefüllte Behälter zuerst leeren."); return; }
        Recipes.Rule recipe = plugin.recipes.find(input);
        if (recipe.products.isEmpty()) { progress = 0; status("Kein Materialrezept: über die GUI einrichten."); return; }
        // Progress restarts when the input becomes a different item or the recipe id changes.
        // previous keeps one copy for that comparison.
        if (previous == null || !previous.isSimilar(input) || !recipeId.equals(recipe.id)) { progress = 0; previous = input.clone(); previous.setAmount(1); recipeId = recipe.id; }
        int maxDamage = input.getType().getMaxDurability(), damage = 0;
        // The item's own maximum damage, when set, overrides the material's durability.
        if (input.getItemMeta() instanceof Damageable damageable) { damage = damageable.getDamage(); if (damageable.hasMaxDamage()) maxDamage = damageable.getMaxDamage(); }
        if (!recipe.durability) { maxDamage = 0; damage = 0; }
        List<ItemStack> produced = new ArrayList<>();
        // Credits for this pass are committed only when it completes, so recomputing them on every
        // call never double-counts.
        Map<String, Double> nextCredit = new HashMap<>();
        for (int i = 0; i < recipe.products.size(); i++) {
            Recipes.Product product = recipe.products.get(i);
            String key = recipe.id + "/" + i;
            RecoveryMath.Result r = RecoveryMath.recover(product.cost(), recipe.percent, maxDamage, damage, credit.getOrDefault(key, 0.0));
            nextCredit.put(key, r.remainder());
            if (r.items() > 0) { ItemStack item = product.item().clone(); item.setAmount(r.items()); produced.add(item); }
        }
        ItemStack[] merged = mergeOutput(produced);
        // Output is fitted on a copy before fuel is taken, so a full output neither burns new fuel
        // nor advances progress.
        if (merged == null) { status("Ausgabe voll – bitte entnehmen."); return; }
        if (fuel <= 0 && !refuel()) { status("Brennstoff fehlt."); return; }
        progress += 5;
        // A 10-second recipe needs 200, which is 40 calls at 5 each, and shows progress*100/200
        // percent.
        if (progress < recipe.seconds * 20) { status("Verarbeitung: " + Math.min(100, progress * 100 / (recipe.seconds * 20)) + " %"); return; }
        input.setAmount(input.getAmount() - 1);
        inventory.setItem(INPUT, input.getAmount() > 0 ? input : null);
        for (int i = 0; i < OUTPUT.length; i++) inventory.setItem(OUTPUT[i], merged[i]);
        credit.putAll(nextCredit);
        progress = 0;
        lastResult = produced.isEmpty() ? "Teilmaterial gespeichert; nächster Durchgang ergänzt es." : "Material zurückgewonnen: " + produced.stream().mapToInt(ItemStack::getAmount).sum() + " Stück.";
        status(produced.isEmpty() ? "Restmaterial gesammelt." : "Material zurückgewonnen.");
        location.getWorld().playSound(location.clone().add(.5, .5, .5), Sound.BLOCK_GRINDSTONE_USE, .35f, .8f);
    }

    /**
     * Simulates placing the products on clones of the output slots, topping up matching stacks
     * before using empty ones, and returns null unless everything fits. For example, 60 ingots
     * plus 6 more of the same kind become 64 plus a new stack of 2 in the first empty slot. The
     * live inventory is not changed here.
     */
    ItemStack[] mergeOutput(List<ItemStack> items) {
        ItemStack[] out = new ItemStack[OUTPUT.length];
        for (int i = 0; i < out.length; i++) { ItemStack s = inventory.getItem(OUTPUT[i]); out[i] = s == null ? null : s.clone(); }
        for (ItemStack original : items) {
            int amount = original.getAmount();
            for (int i = 0; i < out.length && amount > 0; i++) if (out[i] != null && out[i].isSimilar(original)) { int add = Math.min(amount, Math.max(0, out[i].getMaxStackSize() - out[i].getAmount())); out[i].setAmount(out[i].getAmount()+add); amount -= add; }
            for (int i = 0; i < out.length && amount > 0; i++) if (out[i] == null || out[i].getType().isAir()) { int add = Math.min(amount, original.getMaxStackSize()); out[i] = original.clone(); out[i].setAmount(add); amount -= add; }
            if (amount > 0) return null;
        }
        return out;
    }

    /**
     * Runs only when fuel has reached zero, so the new burn time replaces the counter rather than
     * adding to it. A lava bucket leaves an empty bucket. Coal gives 1600, times a multiplier of
     * 1.0, which is 320 calls, and any result is capped at 200000.
     */
    boolean refuel() {
        ItemStack item = inventory.getItem(FUEL);
        if (item == null || !item.getType().isFuel() || plugin.isOven(item)) return false;
        int burn = burnTime(item.getType());
        if (burn <= 0) return false;
        Material type = item.getType();
        item.setAmount(item.getAmount() - 1);
        inventory.setItem(FUEL, type == Material.LAVA_BUCKET ? new ItemStack(Material.BUCKET) : item.getAmount() > 0 ? item : null);
        fuel = (int) Math.min(200000.0, burn * plugin.fuelMultiplier);
        return true;
    }

    static int burnTime(Material m) {
        String n = m.name();
        return switch (n) {
            case "LAVA_BUCKET" -> 20000; case "COAL_BLOCK" -> 16000; case "DRIED_KELP_BLOCK" -> 4000;
            case "COAL", "CHARCOAL" -> 1600; case "BLAZE_ROD" -> 2400; case "BAMBOO", "SCAFFOLDING" -> 50;
            // The suffixes are checked in order, so hanging signs get 800 before the broader _SIGN
            // rule could give them 200.
            case "STICK", "BOWL", "DEAD_BUSH" -> 100; default -> n.contains("BOAT") || n.contains("RAFT") ? 1200 : n.endsWith("HANGING_SIGN") ? 800 : n.endsWith("_SIGN") ? 200 : n.endsWith("_SLAB") ? 150 : n.endsWith("_CARPET") ? 67 : n.endsWith("_WOOL") || n.endsWith("_SAPLING") ? 100 : n.startsWith("WOODEN_") ? 200 : 300; };
    }

    static boolean hasContents(ItemStack item) {
        // An item counts as filled when a container block-state item holds any non-air stack, or
        // when a bundle holds any item.
        if (item.getItemMeta() instanceof BlockStateMeta blockStateMeta && blockStateMeta.getBlockState() instanceof Container container) for (ItemStack s : container.getInventory().getContents()) if (s != null && !s.getType().isAir()) return true;
        return item.getItemMeta() instanceof BundleMeta bundleMeta && !bundleMeta.getItems().isEmpty();
    }
    void status(String text) {
        boolean burning = fuel > 0;
        // The block is relit only when its lit state differs from burning, and it is set without
        // physics updates.
        if (location.getBlock().getBlockData() instanceof Lightable lightable && lightable.isLit() != burning) { lightable.setLit(burning); location.getBlock().setBlockData(lightable, false); }
        // The status icon is rebuilt only while someone views the menu.
        if (!inventory.getViewers().isEmpty()) inventory.setItem(5, RecyclingPlugin.icon(burning ? Material.LIME_DYE : Material.GRAY_DYE, "Rückgewinnung", text, "Restwärme: " + Math.max(0, fuel / 20) + " Sekunden", lastResult, "Bruchteile bleiben für den nächsten Durchgang gespeichert."));
        if (burning && plugin.visuals && location.getWorld().getFullTime() % 20 < 5) location.getWorld().spawnParticle(Particle.SMOKE, location.clone().add(.5, 1.02, .5), 1, .02, .05, .02, .01);
    }
    /**
     * Only the working slots are dropped and emptied; decoration icons stay.
     */
    void dropContents() { for (int slot : new int[]{INPUT, FUEL, 28, 29, 30, 31, 32, 33, 34}) { ItemStack s = inventory.getItem(slot); if (s != null && !s.getType().isAir()) location.getWorld().dropItemNaturally(location.clone().add(.5, .5, .5), s); inventory.setItem(slot, null); } }
}
