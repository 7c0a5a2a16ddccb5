/*
 * Moves items between a recycling oven's inventory and the hoppers around its block, at most one
 * item per hopper per call. The hopper below pulls one item from the output slots. Hoppers on the
 * top and sides that point into the oven push into the input or fuel slot that OvenPorts maps for
 * their face, relative to the oven's front. Every move goes through HopperTransfer.moveOne, which
 * fires an InventoryMoveItemEvent first so listeners can refuse it.
 */
package de.garlanex.recycling;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class HopperAutomation {
    private static final int[] HOPPER_SLOTS = {0, 1, 2, 3, 4};
    private static final BlockFace[] INPUT_FACES = {BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    static void tick(Machine machine) {
        Block oven = machine.location.getBlock();
        // An oven whose block data has no facing is treated as facing north, so the port mapping
        // always gets a front.
        BlockFace front = oven.getBlockData() instanceof Directional directional ? directional.getFacing() : BlockFace.NORTH;
        Block below = oven.getRelative(BlockFace.DOWN);
        if (enabled(below) && below.getState() instanceof Hopper hopper)
            HopperTransfer.moveOne(machine.inventory, Machine.OUTPUT, hopper.getInventory(), HOPPER_SLOTS, false, stack -> true,
                    event -> Bukkit.getPluginManager().callEvent(event));
        for (BlockFace face : INPUT_FACES) {
            int port = OvenPorts.inputSlot(front, face);
            if (port < 0) continue;
            int x = oven.getX() + face.getModX(), z = oven.getZ() + face.getModZ();
            // Shifting block coordinates right by 4 gives chunk coordinates, so a neighbour in an
            // unloaded chunk is skipped instead of read.
            if (!oven.getWorld().isChunkLoaded(x >> 4, z >> 4)) continue;
            Block block = oven.getRelative(face);
            // Only an unlocked hopper whose spout points back at the oven counts: the one above
            // must face DOWN, and a hopper on the east must face WEST.
            if (!enabled(block) || !(block.getBlockData() instanceof org.bukkit.block.data.type.Hopper data) || data.getFacing() != face.getOppositeFace()
                    || !(block.getState() instanceof Hopper inputHopper)) continue;
            Inventory inventory = inputHopper.getInventory();
            for (int slot : HOPPER_SLOTS) {
                ItemStack item = inventory.getItem(slot);
                if (item == null || item.getType().isAir() || machine.plugin.isOven(item)) continue;
                if (port == Machine.FUEL && !item.getType().isFuel()) continue;
                if (port == Machine.INPUT && machine.plugin.protectContents && Machine.hasContents(item)) continue;
                // Breaking after the first success limits each hopper to one item per call. A
                // refused move falls through to that hopper's next slot.
                if (HopperTransfer.moveOne(inventory, new int[]{slot}, machine.inventory, port == Machine.FUEL ? FUEL : INPUT, true,
                        candidate -> !machine.plugin.isOven(candidate), event -> Bukkit.getPluginManager().callEvent(event))) break;
            }
        }
    }

    private static final int[] FUEL = {Machine.FUEL}, INPUT = {Machine.INPUT};

    private static boolean enabled(Block block) {
        return block.getType() == Material.HOPPER && block.getBlockData() instanceof org.bukkit.block.data.type.Hopper data && data.isEnabled();
    }
}
