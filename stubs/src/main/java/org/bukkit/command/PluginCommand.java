/* Stand-in for the game server's PluginCommand: a command from plugin.yml and its executor. */
package org.bukkit.command;

public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name, CommandExecutor owner) { super(name); executor = owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public boolean execute(CommandSender sender, String label, String[] args) { return executor.onCommand(sender, this, label, args); }
}
