/* Stand-in for the game server's Entity: an id, a place in a world and persistent data. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID id;
    private final Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(Location location) { this(location, UUID.randomUUID()); }
    protected Entity(Location location, UUID id) { this.location = location; this.id = id; }
    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Only takes the entity out of its world's live entity list.
     */
    public void remove() { getWorld().getEntities().remove(this); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
}
