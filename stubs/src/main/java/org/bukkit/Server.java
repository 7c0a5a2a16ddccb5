/*
 * Stand-in for the game server itself: it holds the worlds, players, plug-ins, scheduler and
 * crafting recipes, and is what the host drives. main is the start: it creates the world "world",
 * loads the Nexo stand-in and the plug-in jars given as arguments, ticks 20 times a second and
 * hands console lines to the plug-ins' commands as the console; "stop" disables them and exits.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    final List<World> worlds = new ArrayList<>();
    final List<Player> players = new ArrayList<>();
    final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final PluginManager plugins;
    public final ConsoleCommandSender console = new ConsoleCommandSender();
    public final File root;
    long time;

    public Server(File root) { this.root = root; Bukkit.server = this; plugins = new PluginManager(this); }
    public PluginManager getPluginManager() { return plugins; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public World createWorld(String name) { World w = new World(name); worlds.add(w); plugins.callEvent(new WorldLoadEvent(w)); return w; }
    /**
     * This stub removes the world whatever the event's listeners did, where the real server keeps
     * a world whose unload event was cancelled.
     */
    public void unloadWorld(World w) { plugins.callEvent(new WorldUnloadEvent(w)); worlds.remove(w); }
    public Player join(String name, boolean op) {
        Player p = new Player(new Location(worlds.get(0), 0, 64, 0), name); p.setOp(op);
        players.add(p); plugins.callEvent(new PlayerJoinEvent(p)); return p;
    }
    public void tick() { time++; scheduler.tick(); }
    /**
     * Only the first word is looked up, among the enabled plug-ins' own commands, and the first
     * match runs; the real server also handles its built-in commands.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        for (JavaPlugin p : plugins.getPlugins()) {
            PluginCommand c = p.getCommand(words[0]);
            if (c != null && p.isEnabled()) return c.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        server.createWorld("world");
        server.plugins.enable(server.plugins.load(Server.class.getClassLoader(), "nexo/plugin.yml"));
        for (String jar : args) server.plugins.enable(server.plugins.load(new File(jar)));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) { for (String l; (l = in.readLine()) != null;) lines.add(l); }
            catch (Exception ignored) {}
            lines.add("stop");
        });
        reader.setDaemon(true); reader.start();
        while (true) {
            for (String l; (l = lines.poll()) != null;) {
                if (l.trim().equals("stop")) { server.plugins.disableAll(); System.exit(0); }
                if (!l.isBlank() && !server.dispatch(server.console, l)) System.out.println("Unbekannter Befehl: " + l);
            }
            server.tick(); Thread.sleep(50);
        }
    }
}
