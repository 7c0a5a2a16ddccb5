/*
 * Stand-in for one block of a game world: its type and block data, and for containers a block
 * state whose own inventory has that state as holder. Nothing is simulated beyond that.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

public class Block {
    private final World world;
    private final int x, y, z;
    private BlockData data = Material.AIR.createBlockData();
    private BlockState state;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public Material getType() { return data.getMaterial(); }
    public void setType(Material type) { setBlockData(type.createBlockData(), true); }
    public BlockData getBlockData() { return data; }
    /**
     * The physics flag is ignored here, and a new type drops the cached state along with its
     * items.
     */
    public void setBlockData(BlockData data, boolean physics) { if (data.getMaterial() != getType()) state = null; this.data = data; }
    /**
     * Returns one cached state per block, where Bukkit makes a fresh snapshot on each call.
     */
    public BlockState getState() {
        String n = getType().name();
        int size = n.equals("HOPPER") ? 5 : n.matches(".*(FURNACE|SMOKER)") ? 3 : n.matches(".*(CHEST|BARREL|SHULKER_BOX)") ? 27 : 0;
        if (size == 0) return () -> this;
        if (state == null) state = size == 5 ? new HopperState(this) : new ContainerState(this, size);
        return state;
    }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    static class ContainerState implements Container {
        private final Block block;
        private final Inventory inventory;
        ContainerState(Block block, int size) { this.block = block; inventory = new Inventory(this, size, block.getType().name()); }
        @Override public Block getBlock() { return block; }
        @Override public Inventory getInventory() { return inventory; }
    }
    static final class HopperState extends ContainerState implements Hopper { HopperState(Block block) { super(block, 5); } }
}
