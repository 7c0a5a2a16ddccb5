/*
 * Stand-in for the game server's Chunk: a 16 by 16 column of a world, named by its coordinates.
 */
package org.bukkit;

public final class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
}
