/* Stand-in for the game server's WorldUnloadEvent: fired while the world is still there. */
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public class WorldUnloadEvent extends Event {
    private final World world;

    public WorldUnloadEvent(World world) { this.world = world; }
    public World getWorld() { return world; }
}
