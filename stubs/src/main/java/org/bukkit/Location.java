/*
 * Stand-in for the game server's Location: a world, a point and a yaw. Like the real one, it
 * refuses to hand on a world that has been unloaded.
 */
package org.bukkit;

import org.bukkit.block.Block;

public class Location implements Cloneable {
    private final World world;
    private double x, y, z;
    private float yaw;

    public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public World getWorld() {
        if (world != null && !Bukkit.server.worlds.contains(world)) throw new IllegalArgumentException("World unloaded");
        return world;
    }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    @Override public Location clone() { Location l = new Location(world, x, y, z); l.yaw = yaw; return l; }
}
