/* Stand-in for the game server's console: holds every permission and prints what it is sent. */
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(String message) { System.out.println(message); }
}
