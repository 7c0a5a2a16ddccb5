/*
 * Stand-in for the game server's Event. The cancelled flag lives here for brevity; only events that
 * implement Cancellable are treated as cancellable by the plug-in manager.
 */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
