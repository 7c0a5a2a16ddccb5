/* Stand-in for the game server's BlockExplodeEvent: the blocks an explosion would destroy. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockExplodeEvent extends Event implements Cancellable {
    private final List<Block> blocks;

    public BlockExplodeEvent(List<Block> blocks) { this.blocks = blocks; }
    public List<Block> blockList() { return blocks; }
}
