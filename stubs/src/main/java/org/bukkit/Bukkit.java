/*
 * Stand-in for the game server's static facade: every call goes to the one running Server.
 */
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;
    private Bukkit() {}
    public static Server getServer() { return server; }
    public static List<World> getWorlds() { return List.copyOf(server.worlds); }
    public static World getWorld(UUID id) { return server.worlds.stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null); }
    public static Collection<Player> getOnlinePlayers() { return List.copyOf(server.players); }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static PluginManager getPluginManager() { return server.plugins; }
    /**
     * This stub gives a fixed name, where the real server reports the name of its own
     * implementation.
     */
    public static String getName() { return "StandIn"; }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
    public static boolean addRecipe(Recipe recipe) { return server.recipes.putIfAbsent(recipe.getKey(), recipe) == null; }
    public static boolean removeRecipe(NamespacedKey key) { return server.recipes.remove(key) != null; }
    public static Iterator<Recipe> recipeIterator() { return List.copyOf(server.recipes.values()).iterator(); }
}
