/* Stand-in for the game server's BlockState: the state of the block it belongs to. */
package org.bukkit.block;

public interface BlockState { Block getBlock(); }
