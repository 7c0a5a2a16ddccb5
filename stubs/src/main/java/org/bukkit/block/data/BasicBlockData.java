/*
 * Stand-in for the game server's block data classes: one plain class for every block type, with a
 * facing (north unless set, down for hoppers), a lit flag and a hopper's enabled flag.
 */
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Hopper;

public final class BasicBlockData implements Directional, Lightable, Hopper {
    private final Material material;
    private BlockFace facing;
    private boolean lit, enabled = true;

    public BasicBlockData(Material material) { this.material = material; facing = material == Material.HOPPER ? BlockFace.DOWN : BlockFace.NORTH; }
    @Override public Material getMaterial() { return material; }
    @Override public BlockFace getFacing() { return facing; }
    @Override public void setFacing(BlockFace facing) { this.facing = facing; }
    @Override public boolean isLit() { return lit; }
    @Override public void setLit(boolean lit) { this.lit = lit; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
