/*
 * Test host: drives the stand-in server as a real one does on players' actions, with the plug-in
 * loaded from its plugin.yml, and keeps what the plug-in logs.
 */
package de.garlanex.recycling;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Wraps one server and its world for a test and replays player actions as events through the
 * plug-in manager, returning each event so the test can check whether a listener cancelled it. The
 * constructor hooks the "Recycling" logger so every message lands in log. start must run before
 * any helper that reads plugin, such as oven or file. The block helpers change the world around
 * the event as a server does: place sets the block first and reverts it on cancel, and breakBlock
 * clears it only when the event stands.
 */
final class Host {
    final Server server;
    final World world;
    /**
     * Copy-on-write, so a test can stream over the messages while the handler appends more; the
     * handler stores each record's raw message, before any parameters are filled in.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * getLogger returns one shared logger per name, so every Host adds one more handler to the
     * same instance.
     */
    private final Logger logger = Logger.getLogger("Recycling");
    RecyclingPlugin plugin;

    Host(Path root) {
        server = new Server(root.toFile()); world = server.createWorld("world");
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }
    RecyclingPlugin start() throws Exception {
        plugin = (RecyclingPlugin) server.getPluginManager().load(getClass().getClassLoader(), "plugin.yml");
        server.getPluginManager().enable(plugin); return plugin;
    }
    /**
     * Keeps the plugin field after disabling, so file can still read the data folder between stop
     * and the next start.
     */
    void stop() { server.getPluginManager().disable(plugin); }
    void ticks(int n) { for (int i = 0; i < n; i++) server.tick(); }
    <T extends Event> T call(T event) { server.getPluginManager().callEvent(event); return event; }
    String file(String name) throws Exception { return Files.readString(plugin.getDataFolder().toPath().resolve(name)); }

    /** Sets the block, then fires the event and takes the block back when it is cancelled. */
    Block place(Player p, ItemStack item, int x, int y, int z, BlockFace facing) {
        // The cast requires the block's data to be Directional; type and facing are set before the
        // event so listeners see the block as already placed.
        Block b = world.getBlockAt(x, y, z); b.setType(item.getType()); ((Directional) b.getBlockData()).setFacing(facing);
        if (call(new BlockPlaceEvent(b, item, p)).isCancelled()) b.setType(Material.AIR);
        return b;
    }
    /**
     * Ovens always go to height 64, which the tests' hopper and neighbour coordinates assume.
     */
    Machine oven(Player p, int x, int z, BlockFace facing) { return plugin.at(place(p, plugin.ovenItem(), x, 64, z, facing)); }
    boolean breakBlock(Player p, Block b) {
        if (call(new BlockBreakEvent(b, p)).isCancelled()) return false;
        b.setType(Material.AIR); return true;
    }
    PlayerInteractEvent open(Player p, Block b) { return call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getInventory().getItemInMainHand(), b, EquipmentSlot.HAND)); }
    InventoryClickEvent click(Player p, int raw, ClickType type) { return click(p, raw, type, InventoryAction.PICKUP_ALL); }
    /**
     * The event is built on the player's open view, so raw slot numbers count the top inventory
     * first and the player's own slots after it.
     */
    InventoryClickEvent click(Player p, int raw, ClickType type, InventoryAction action) { return call(new InventoryClickEvent(p.getOpenInventory(), raw, type, action)); }
    static Inventory top(Player p) { return p.getOpenInventory().getTopInventory(); }
    static Menus.View view(Player p) { return top(p).getHolder() instanceof Menus.View v ? v : null; }
    /**
     * Needs an item with meta and lore in the slot; the result is the display name, then each lore
     * line, joined by newlines.
     */
    static String text(Inventory i, int slot) { ItemStack s = i.getItem(slot); return s.getItemMeta().getDisplayName() + "\n" + String.join("\n", s.getItemMeta().getLore()); }
}
