/* Stand-in for the game server's Command: a name that a sender's line starts with. */
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) { this.name = name; }
    public String getName() { return name; }
}
