/*
 * Tells which oven slot a hopper on one side of an oven feeds: the hopper on top feeds the input,
 * the one on the oven's left side, as seen by a player facing its front, feeds only fuel, and the
 * other sides feed nothing.
 */
package de.garlanex.recycling;

import org.bukkit.block.BlockFace;

final class OvenPorts {
    /**
     * Returns -1 for a side that feeds nothing; the left side of a front facing NORTH is EAST, and
     * so on clockwise.
     */
    static int inputSlot(BlockFace front, BlockFace face) {
        if (face == BlockFace.UP) return Machine.INPUT;
        BlockFace left = switch (front) { case EAST -> BlockFace.SOUTH; case SOUTH -> BlockFace.WEST; case WEST -> BlockFace.NORTH; default -> BlockFace.EAST; };
        return face == left ? Machine.FUEL : -1;
    }
}
