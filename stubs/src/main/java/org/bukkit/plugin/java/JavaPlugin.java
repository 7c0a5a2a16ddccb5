/*
 * Stand-in for the game server's JavaPlugin: the base of a plug-in's main class, with its
 * description, data folder, logger, resources from its own jar and the commands of its plugin.yml.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private Server server;
    private PluginDescriptionFile description;
    private ClassLoader loader;
    private File dataFolder;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    /** Called once by the plug-in manager right after the main class is created. */
    public final void init(Server server, PluginDescriptionFile description, ClassLoader loader, File dataFolder) {
        this.server = server; this.description = description; this.loader = loader; this.dataFolder = dataFolder;
        description.section("commands").keySet().forEach(name -> commands.put(String.valueOf(name), new PluginCommand(String.valueOf(name), this)));
    }
    public void onEnable() {}
    public void onDisable() {}
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean enabled) { if (this.enabled != enabled) { this.enabled = enabled; if (enabled) onEnable(); else onDisable(); } }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return Logger.getLogger(getName()); }
    public InputStream getResource(String name) { return loader.getResourceAsStream(name); }
    public PluginCommand getCommand(String name) { return commands.get(name); }
}
