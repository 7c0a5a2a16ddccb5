/* Stand-in for the game server's Cancellable: an event whose action a handler can call off. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancelled);
}
