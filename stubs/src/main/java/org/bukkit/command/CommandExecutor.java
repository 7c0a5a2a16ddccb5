/* Stand-in for the game server's CommandExecutor: what a command hands its lines to. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
