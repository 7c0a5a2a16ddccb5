/*
 * Runs recycling ovens. A blast furnace placed from a tagged crafted item becomes a Machine held
 * in one shared map, which the event handlers, a repeating tick task and save all read. Placing an
 * oven registers and renders it, and right-clicking opens its inventory. Breaks, pistons,
 * explosions and hopper transfers are either blocked or turned into a controlled removal that
 * drops the oven's contents and the oven item. Settings, recipes and ovens live in three YAML
 * files that are loaded before any handler is registered, then rewritten on every change and every
 * 200 ticks. Ovens in worlds that are not loaded yet wait in deferred until their world appears.
 */
package de.garlanex.recycling;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Directional;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RecyclingPlugin extends JavaPlugin implements Listener {
    /**
     * Keyed by Machine id, while at() looks ovens up by Machine.key of a block location, so
     * lookups rely on the two matching; insertion order fixes the number save gives each oven.
     */
    final Map<String, Machine> machines = new LinkedHashMap<>();
    Recipes recipes;
    Menus menus;
    /**
     * Flattened settings of ovens whose world was not loaded at load time; save writes them back
     * unchanged and worldLoad turns them into machines once the world appears.
     */
    final List<Map<String, Object>> deferred = new ArrayList<>();
    NamespacedKey ovenKey, displayKey;
    boolean updateCheck = true;
    /**
     * Grows by 5 on every run of the 5-tick timer, so it counts server ticks since enable.
     */
    long clock;
    int recoveryPercent = 50, processSeconds = 4;
    boolean publicMachines = true, visuals = true, protectContents = true;
    double fuelMultiplier = 1;
    UpdateChecker updates;

    @Override public void onEnable() {
        ovenKey = new NamespacedKey(this, "recyclingofen");
        displayKey = new NamespacedKey(this, "ofenmodell");
        recipes = new Recipes(this); menus = new Menus(this);
        // The keys must exist before load and the recipe use them; ovens and settings are loaded
        // before defaults are generated and before any event handler is registered.
        load(); recipes.generateDefaults();
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(menus, this);
        Objects.requireNonNull(getCommand("recycling")).setExecutor(this);
        // Any recipe still registered under the same key is removed first, so adding it again does
        // not collide with an existing key.
        Bukkit.removeRecipe(ovenKey);
        ShapedRecipe recipe = new ShapedRecipe(ovenKey, ovenItem());
        recipe.shape("IHI", "IBI", "IGI")
              .setIngredient('I', Material.IRON_INGOT).setIngredient('H', Material.HOPPER)
              .setIngredient('B', Material.BLAST_FURNACE).setIngredient('G', Material.GRINDSTONE);
        Bukkit.addRecipe(recipe);
        // Tagged displays left in loaded worlds are cleared before each loaded oven is rendered
        // afresh.
        for (World w : Bukkit.getWorlds()) for (Display d : w.getEntitiesByClass(Display.class))
            if (d.getPersistentDataContainer().has(displayKey)) d.remove();
        for (Machine m : machines.values()) if (m.loaded()) render(m);
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            clock += 5;
            // Iterates over a copy so a tick that adds or removes ovens cannot disturb the loop; a
            // RuntimeException in one oven is logged and the rest still tick.
            for (Machine m : new ArrayList<>(machines.values())) {
                try { m.tick(); } catch (RuntimeException e) { getLogger().severe("Recyclingofen bei " + m.id + ": " + e.getMessage()); }
            }
        }, 5L, 5L);
        // Autosave, first after 200 ticks and then every 200 ticks.
        Bukkit.getScheduler().runTaskTimer(this, this::save, 200L, 200L);
        updates = new UpdateChecker(this); updates.start();
        getLogger().info("Recycling aktiv: deutsche GUI, " + recipes.defaults.size()
                + " erkannte Standardrezepte, " + recipes.custom.size()
                + " eigene Rezepte, " + machines.size() + " Öfen.");
    }
    @Override public void onDisable() {
        // Null checks let disable run even when onEnable stopped before setting these fields; open
        // oven and menu inventories are closed before the final save, then displays and the recipe
        // are removed.
        if (updates != null) updates.stop();
        if (menus != null) for (Player p : Bukkit.getOnlinePlayers()) if (p.getOpenInventory()
                .getTopInventory().getHolder() instanceof Machine
                || p.getOpenInventory().getTopInventory().getHolder() instanceof Menus.View) p.closeInventory();
        if (recipes != null) save();
        for (Machine m : machines.values()) removeDisplays(m); Bukkit.removeRecipe(ovenKey);
    }
    @Override public boolean onCommand(CommandSender sender, Command c, String label, String[] args) {
        // The language subcommand accepts "language" or "sprache" in any case and needs
        // recycling.admin; any other arguments open the home menu for a player with recycling.use.
        if (args.length > 0 && (args[0].equalsIgnoreCase("language") || args[0].equalsIgnoreCase("sprache"))) {
            if (!sender.hasPermission("recycling.admin")) { sender.sendMessage(Lang.text("Dafür fehlt dir die Berechtigung.")); return true; }
            // Only de or en are allowed, in any case; for example "EN" is stored as en.
            if (args.length != 2 || !Set.of("de","en").contains(args[1].toLowerCase(Locale.ROOT))) {
                sender.sendMessage(Lang.text("Verwendung: /recycling language de|en")); return true;
            }
            changeLanguage(args[1].toLowerCase(Locale.ROOT));
            sender.sendMessage(Lang.text("Sprache gespeichert: " + Lang.code()));
            // A player sender gets the home menu reopened after the change; console senders only
            // get the message.
            if (sender instanceof Player p) menus.home(p); return true;
        }
        if (sender instanceof Player p) {
            if (!p.hasPermission("recycling.use")) { p.sendMessage(Lang.text("Dafür fehlt dir die Berechtigung.")); return true; }
            menus.home(p); return true;
        }
        sender.sendMessage(Lang.text("Bitte als Spieler /recycling verwenden.")); return true;
    }
    static ItemStack icon(Material mat, String name, String... lines) {
        ItemStack i = new ItemStack(mat); ItemMeta m = i.getItemMeta();
        // Name and every lore line pass through Lang.text; §r resets formatting before the colour
        // code, §a for the name and §7 for the lore.
        m.setDisplayName("§r§a" + Lang.text(name));
        m.setLore(Arrays.stream(lines).map(s -> "§r§7" + Lang.text(s)).toList());
        i.setItemMeta(m); return i;
    }
    ItemStack ovenItem() {
        ItemStack item = icon(Material.BLAST_FURNACE, "Recyclingofen",
            "Zerlegt Gegenstände in einen Teil ihrer Materialien.",
            "Aufstellen und mit Rechtsklick öffnen.", "Eigene Items und Rezepte über /recycling einstellen.");
        // isOven tests only that a BYTE value exists under ovenKey, so the stored 1 itself is
        // never read.
        ItemMeta meta = item.getItemMeta(); meta.getPersistentDataContainer().set(ovenKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta); return item;
    }
    boolean isOven(ItemStack i) {
        return i != null && i.hasItemMeta() && i.getItemMeta().getPersistentDataContainer().has(ovenKey, PersistentDataType.BYTE);
    }
    /**
     * Null-safe; returns null for a null block or a location with no registered oven.
     */
    Machine at(Block block) { return block == null ? null : machines.get(Machine.key(block.getLocation())); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void place(BlockPlaceEvent e) {
        Machine below = at(e.getBlockPlaced().getRelative(BlockFace.DOWN));
        // The oven directly under a newly placed block is re-rendered one tick later, and only
        // while visuals are on.
        if (visuals && below != null) Bukkit.getScheduler().runTask(this, () -> render(below));
        if (!isOven(e.getItemInHand())) return;
        // Without recycling.use the whole placement is cancelled, so not even a plain blast
        // furnace is left behind.
        if (!e.getPlayer().hasPermission("recycling.use")) { e.setCancelled(true); return; }
        Machine m = new Machine(this, e.getBlockPlaced().getLocation(), e.getPlayer().getUniqueId());
        // Saved right away rather than waiting for the next autosave.
        machines.put(m.id, m); render(m); save();
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void craft(CraftItemEvent e) {
        // Only results carrying the oven tag are checked; players without recycling.craft cannot
        // take them.
        if (isOven(e.getRecipe().getResult()) && !e.getWhoClicked().hasPermission("recycling.craft")) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void interact(PlayerInteractEvent e) {
        // PlayerInteractEvent fires once per hand; limiting it to the main hand makes each click
        // open the oven only once.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getHand() != EquipmentSlot.HAND) return;
        Machine m = at(e.getClickedBlock()); if (m == null) return;
        // Sneaking with a block item returns before cancelling, so the block is placed against the
        // oven as usual.
        if (e.getPlayer().isSneaking() && e.getItem() != null && e.getItem().getType().isBlock()) return;
        // Cancelling stops the vanilla blast furnace screen even when access is then denied.
        e.setCancelled(true);
        if (!e.getPlayer().hasPermission("recycling.use") || !m.canUse(e.getPlayer())) { e.getPlayer().sendMessage(Lang.text("Dieser Recyclingofen ist privat.")); return; }
        // decorate is called with the ready state before the oven's own inventory is opened.
        m.decorate("Bereit"); e.getPlayer().openInventory(m.inventory);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent e) {
        Machine below = at(e.getBlock().getRelative(BlockFace.DOWN));
        // Re-rendered one tick later whatever the visuals setting; render itself clears the
        // displays and stops when visuals are off.
        if (below != null) Bukkit.getScheduler().runTask(this, () -> render(below));
        Machine m = at(e.getBlock()); if (m == null) return;
        // Only the owner or a holder of recycling.admin may break the oven; anyone else has the
        // break cancelled.
        if (!m.owner.equals(e.getPlayer().getUniqueId()) && !e.getPlayer().hasPermission("recycling.admin")) {
            e.setCancelled(true); e.getPlayer().sendMessage(Lang.text("Nur Besitzer und Admins können diesen Ofen abbauen.")); return;
        }
        // The vanilla block drop is suppressed; the tagged oven item dropped by remove takes its
        // place.
        e.setDropItems(false);
        // Runs one tick later and removes the oven only if the block is really no longer a blast
        // furnace; containsKey stops a second removal, and creative players get no oven item.
        Bukkit.getScheduler().runTask(this, () -> { if (m.location.getBlock().getType() != Material.BLAST_FURNACE && machines.containsKey(m.id)) remove(m, e.getPlayer().getGameMode() != GameMode.CREATIVE); });
    }
    @EventHandler(ignoreCancelled = true)
    public void move(InventoryMoveItemEvent e) {
        // Hoppers and similar blocks cannot move items into or out of an oven's block inventory.
        if (nativeMachine(e.getSource()) || nativeMachine(e.getDestination())) e.setCancelled(true);
    }
    /**
     * Counts only inventories held by a block state that sits on a registered oven.
     */
    boolean nativeMachine(Inventory i) { return i.getHolder() instanceof BlockState s && at(s.getBlock()) != null; }
    @EventHandler(ignoreCancelled = true)
    public void piston(BlockPistonExtendEvent e) { if (e.getBlocks().stream().anyMatch(b -> at(b) != null)) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true)
    public void piston(BlockPistonRetractEvent e) { if (e.getBlocks().stream().anyMatch(b -> at(b) != null)) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true)
    public void explode(EntityExplodeEvent e) { e.blockList().removeIf(b -> at(b) != null); }
    @EventHandler(ignoreCancelled = true)
    public void explode(BlockExplodeEvent e) { e.blockList().removeIf(b -> at(b) != null); }
    @EventHandler public void chunk(ChunkLoadEvent e) {
        // Chunk coordinates come from block coordinates shifted right by 4; for example x = -1
        // gives -1 >> 4 = -1 and x = 31 gives 1, and these are compared with the loaded chunk one
        // tick later.
        Bukkit.getScheduler().runTask(this, () -> { for (Machine m : machines.values()) if (m.location.getWorld().equals(e.getWorld()) && m.location.getBlockX() >> 4 == e.getChunk().getX() && m.location.getBlockZ() >> 4 == e.getChunk().getZ()) render(m); });
    }
    @EventHandler public void worldLoad(WorldLoadEvent e) {
        for (Iterator<Map<String, Object>> it = deferred.iterator(); it.hasNext();) {
            Map<String, Object> row = it.next();
            // Rows match on the world UID string; a matching row is rebuilt into a
            // YamlConfiguration from its dotted keys, restored with an empty prefix and dropped
            // from deferred.
            if (e.getWorld().getUID().toString().equals(row.get("welt"))) { YamlConfiguration y = new YamlConfiguration(); row.forEach(y::set); restoreMachine(y, ""); it.remove(); }
        }
    }
    @EventHandler public void worldUnload(WorldUnloadEvent e) {
        // Ovens of an unloading world become deferred rows, as load keeps those of a missing world,
        // so no save reads the gone world and worldLoad restores them.
        for (Machine m : new ArrayList<>(machines.values())) if (m.location.getWorld().equals(e.getWorld())) {
            deferred.add(row(m)); machines.remove(m.id);
        }
    }
    /**
     * One oven's settings under the keys save writes below its number, in the form a deferred row
     * keeps them.
     */
    Map<String, Object> row(Machine m) {
        Map<String, Object> row = new LinkedHashMap<>(); row.put("welt", m.location.getWorld().getUID().toString());
        row.put("x", m.location.getBlockX()); row.put("y", m.location.getBlockY()); row.put("z", m.location.getBlockZ());
        row.put("besitzer", m.owner.toString()); row.put("waerme", m.fuel);
        m.credit.forEach((k, v) -> row.put("restmaterial." + k, v));
        for (int slot : new int[]{Machine.INPUT, Machine.FUEL, 28, 29, 30, 31, 32, 33, 34}) row.put("inventar." + slot, m.inventory.getItem(slot));
        return row;
    }
    void remove(Machine m, boolean dropOven) {
        // Viewers are closed first, over a copy because closing changes the viewer list; the oven
        // item then drops at the block centre, but only while the world still exists.
        for (HumanEntity viewer : new ArrayList<>(m.inventory.getViewers())) viewer.closeInventory();
        removeDisplays(m); m.dropContents(); machines.remove(m.id);
        if (dropOven && locationValid(m)) m.location.getWorld().dropItemNaturally(m.location.clone().add(.5,.5,.5), ovenItem());
        save();
    }
    boolean locationValid(Machine m) { return m.location.getWorld() != null; }
    void removeDisplays(Machine m) {
        // Searches a box around the top centre of the block and removes only displays tagged with
        // this oven's id; the id list is cleared even when the oven is not loaded.
        if (m.loaded()) for (Entity e : m.location.getWorld().getNearbyEntities(m.location.clone().add(.5,1,.5),2,3,2))
            if (m.id.equals(e.getPersistentDataContainer().get(displayKey, PersistentDataType.STRING))) e.remove();
        m.displays.clear();
    }
    void render(Machine m) {
        // Old displays go first so repeated renders never stack; with visuals off or the block no
        // longer a blast furnace, the oven is left with no displays.
        if (!m.loaded()) return; removeDisplays(m);
        if (!visuals || m.location.getBlock().getType() != Material.BLAST_FURNACE) return;
        // Yaw comes from the block's facing: EAST gives 90, SOUTH 180, WEST 270, and NORTH or
        // anything else 0.
        float yaw = m.location.getBlock().getBlockData() instanceof Directional d ? switch (d.getFacing()) { case EAST -> 90f; case SOUTH -> 180f; case WEST -> 270f; default -> 0f; } : 0f;
        // Vier Eckpfosten mit Kupferkappen oben und unten.
        for (double x : new double[]{-.49,.37}) for (double z : new double[]{-.49,.37}) {
            model(m, Material.POLISHED_BLACKSTONE, x, .08, z, .12,.84,.12, yaw);
            model(m, Material.CUT_COPPER, x, .84, z, .12,.12,.12, yaw);
            model(m, Material.CUT_COPPER, x, .04, z, .12,.12,.12, yaw);
        }
        // The remaining parts use fixed offsets and sizes in block units, all turned by the same
        // yaw.
        model(m, Material.POLISHED_ANDESITE, -.37, .95, -.37, .74,.05,.74, yaw);
        model(m, Material.CUT_COPPER, -.36, .81, -.505, .72,.06,.035, yaw);
        model(m, Material.CUT_COPPER, -.36, .08, -.505, .72,.06,.035, yaw);
        model(m, Material.POLISHED_BLACKSTONE, .501, .27, -.23, .025,.47,.46, yaw);
        model(m, Material.CUT_COPPER, .528, .27, -.23, .022,.055,.46, yaw);
        model(m, Material.CUT_COPPER, .528, .685, -.23, .022,.055,.46, yaw);
        model(m, Material.CUT_COPPER, .528, .325, -.23, .022,.360,.055, yaw);
        model(m, Material.CUT_COPPER, .528, .325, .175, .022,.360,.055, yaw);
        model(m, Material.IRON_BLOCK, .553, .45, -.035, .025,.12,.07, yaw);
        model(m, Material.LIME_STAINED_GLASS, -.28,.69,-.51, .12,.075,.025, yaw);
    }
    void model(Machine m, Material material, double x, double y, double z, double sx, double sy, double sz, float yaw) {
        // The origin is the bottom centre of the block; the yaw on the location turns the part,
        // and the translation and scale place it in block units from that origin.
        Location l = m.location.clone().add(.5,0,.5); l.setYaw(yaw);
        BlockDisplay d = m.location.getWorld().spawn(l, BlockDisplay.class, e -> {
            e.setBlock(material.createBlockData());
            e.setTransformation(new Transformation(new Vector3f((float)x,(float)y,(float)z), new Quaternionf(),
                    new Vector3f((float)sx,(float)sy,(float)sz), new Quaternionf()));
            // Parts are not persistent, so chunk saves never store them and render must recreate
            // them after chunk loads and restarts; the id tag lets removeDisplays find them again.
            e.setPersistent(false); e.setViewRange(.5f);
            e.getPersistentDataContainer().set(displayKey, PersistentDataType.STRING, m.id);
        }); m.displays.add(d.getUniqueId());
    }
    void load() {
        // A missing file gives an empty configuration, so every value falls back to its default.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "einstellungen.yml"));
        // Anything other than en, in any case, selects de.
        Lang.use(y.getString("sprache", "de").equalsIgnoreCase("en") ? "en" : "de");
        updateCheck = y.getBoolean("update-pruefung", true);
        // Clamped to 1 to 100, so 150 becomes 100 and 0 becomes 1; seconds are held to 1 to 60 the
        // same way.
        recoveryPercent = Math.clamp(y.getInt("rueckgewinnung", 50), 1, 100);
        processSeconds = Math.clamp(y.getInt("sekunden", 4), 1, 60);
        publicMachines = y.getBoolean("oeffentlich", true); visuals = y.getBoolean("gestaltung", true);
        protectContents = y.getBoolean("behaelter-schuetzen", true);
        // Bounded to 0.25 to 4; for example 10 becomes 4 and 0 becomes 0.25.
        fuelMultiplier = Math.max(.25, Math.min(4, y.getDouble("brennstofffaktor", 1)));
        recipes.read(YamlConfiguration.loadConfiguration(new File(getDataFolder(), "rezepte.yml")));
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "oefen.yml"));
        ConfigurationSection section = data.getConfigurationSection("oefen"); if (section == null) return;
        // Each entry has its own try, so a bad entry is logged and skipped while the others still
        // load, for example one with no welt, where UUID.fromString throws.
        for (String key : section.getKeys(false)) try {
            String p = "oefen." + key; UUID world = UUID.fromString(data.getString(p + ".welt", ""));
            World w = Bukkit.getWorld(world); if (w == null) {
                // Only leaves are kept, under dotted paths such as restmaterial.<key>; nested
                // sections are skipped because getValues(true) already lists their leaves.
                Map<String, Object> row = new LinkedHashMap<>(); Objects.requireNonNull(data.getConfigurationSection(p)).getValues(true).forEach((k, v) -> { if (!(v instanceof ConfigurationSection)) row.put(k, v); });
                deferred.add(row); continue;
            }
            restoreMachine(data, p + ".");
        } catch (RuntimeException e) { getLogger().warning("Ungültiger Ofeneintrag: " + key); }
    }
    void restoreMachine(YamlConfiguration data, String prefix) {
        // The prefix is normalised: "oefen.3." and "oefen.3" both give "oefen.3.", while an empty
        // prefix reads the keys of a deferred row directly.
        String p = prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix; String dot = p.isEmpty()?"":p+".";
        // Nothing is restored when the world is not loaded.
        World w = Bukkit.getWorld(UUID.fromString(data.getString(dot + "welt", ""))); if (w == null) return;
        Machine m = new Machine(this, new Location(w, data.getInt(dot + "x"), data.getInt(dot + "y"), data.getInt(dot + "z")),
                UUID.fromString(data.getString(dot + "besitzer", "")));
        // Negative heat is raised to 0.
        m.fuel = Math.max(0, data.getInt(dot + "waerme"));
        m.credit.clear(); ConfigurationSection credit = data.getConfigurationSection(dot + "restmaterial");
        // Only finite fractions in [0, 1) are kept; 0.4 stays, while 1.0 or NaN are dropped.
        if (credit != null) for (String c : credit.getKeys(false)) { double v = credit.getDouble(c); if (Double.isFinite(v) && v >= 0 && v < 1) m.credit.put(c, v); }
        // This slot list must match the one save writes.
        for (int slot : new int[]{Machine.INPUT, Machine.FUEL, 28, 29, 30, 31, 32, 33, 34}) m.inventory.setItem(slot, data.getItemStack(dot + "inventar." + slot));
        machines.put(m.id, m); if (m.loaded()) render(m);
    }
    void save() {
        // Writes the three files in turn; an IOException stops at the failing file, and files
        // already written keep their new contents.
        try {
            getDataFolder().mkdirs(); YamlConfiguration y = new YamlConfiguration();
            y.set("sprache", Lang.code());
            y.set("update-pruefung", updateCheck); y.set("rueckgewinnung", recoveryPercent); y.set("sekunden", processSeconds);
            y.set("oeffentlich", publicMachines); y.set("gestaltung", visuals); y.set("behaelter-schuetzen", protectContents);
            y.set("brennstofffaktor", fuelMultiplier); atomic("einstellungen.yml", y);
            YamlConfiguration r = new YamlConfiguration(); recipes.write(r); atomic("rezepte.yml", r);
            YamlConfiguration data = new YamlConfiguration(); int n = 0;
            for (Machine m : machines.values()) {
                // Ovens are renumbered from 0 on every save, so keys are positions, not ids;
                // deferred rows continue the same counter, so three live ovens and one deferred
                // row give 0, 1, 2 and 3.
                String p = "oefen." + n++; row(m).forEach((k,v) -> data.set(p + "." + k, v));
            }
            for (Map<String, Object> row : deferred) { String p = "oefen." + n++; row.forEach((k,v) -> data.set(p + "." + k, v)); }
            atomic("oefen.yml", data);
        } catch (IOException e) { getLogger().severe("Recycling-Daten konnten nicht gespeichert werden: " + e.getMessage()); }
    }
    void atomic(String name, YamlConfiguration y) throws IOException {
        Path file = getDataFolder().toPath().resolve(name);
        Path temp = getDataFolder().toPath().resolve(name + ".tmp");
        // The whole text goes to a .tmp file first and is then moved over the target; where the
        // file system refuses an atomic move, a plain replacing move is used instead.
        Files.writeString(temp, y.saveToString());
        try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
    }
    /**
     * Switches Lang, refreshes every oven and saves so the choice persists.
     */
    void changeLanguage(String code) { Lang.use(code); for (Machine m : machines.values()) m.refreshLanguage(); save(); }
    void invalidate(String oldId) {
        // Drops credit keys starting with oldId + "/" from every oven, and clears previous and
        // progress on all ovens, not only those that held such keys.
        for (Machine m : machines.values()) { m.credit.keySet().removeIf(k -> k.startsWith(oldId + "/")); m.previous = null; m.progress = 0; }
    }
}
