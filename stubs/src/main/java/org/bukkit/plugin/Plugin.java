/* Stand-in for the game server's Plugin: a named plug-in that is enabled or not. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
}
