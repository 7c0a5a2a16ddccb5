/* Stand-in for the game server's BlockPistonRetractEvent: the blocks a piston would move. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPistonRetractEvent extends Event implements Cancellable {
    private final List<Block> blocks;

    public BlockPistonRetractEvent(List<Block> blocks) { this.blocks = blocks; }
    public List<Block> getBlocks() { return blocks; }
}
