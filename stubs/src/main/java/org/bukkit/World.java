/*
 * Stand-in for a game world: a stable UID from its name, blocks created on first use, chunks the
 * host can unload and load again (loading fires ChunkLoadEvent), and the entities in it.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final UUID uid;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Set<List<Integer>> unloaded = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) { this.name = name; uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }
    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Block getBlockAt(int x, int y, int z) { return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z)); }
    public boolean isChunkLoaded(int x, int z) { return !unloaded.contains(List.of(x, z)); }
    public void unloadChunk(int x, int z) { unloaded.add(List.of(x, z)); }
    public void loadChunk(int x, int z) { if (unloaded.remove(List.of(x, z))) Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(this, x, z))); }
    /** The live list: removing an entity takes it out of here. */
    public List<Entity> getEntities() { return entities; }
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) { return entities.stream().filter(type::isInstance).map(type::cast).toList(); }
    /**
     * Only each entity's location is tested against the box of half-sizes x, y and z, while Bukkit
     * tests the entities' bounding boxes.
     */
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        return entities.stream().filter(e -> { Location p = e.getLocation(); return Math.abs(p.getX() - l.getX()) <= x && Math.abs(p.getY() - l.getY()) <= y && Math.abs(p.getZ() - l.getZ()) <= z; }).toList();
    }
    public <T extends Entity> T spawn(Location l, Class<T> type, Consumer<? super T> setup) {
        try { T e = type.getConstructor(Location.class).newInstance(l.clone()); setup.accept(e); entities.add(e); return e; }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
    }
    /**
     * The item lands at the exact location given, where Bukkit adds a random offset.
     */
    public Item dropItemNaturally(Location l, ItemStack item) { Item e = new Item(l.clone(), item.clone()); entities.add(e); return e; }
    public void playSound(Location l, Sound sound, float volume, float pitch) {}
    public void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double speed) {}
    /**
     * One time is shared by every world here, unlike Bukkit, where each world keeps its own.
     */
    public long getFullTime() { return Bukkit.server.time; }
}
