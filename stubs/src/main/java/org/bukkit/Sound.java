/* Stand-in for the game server's Sound: nothing is played. */
package org.bukkit;

public enum Sound { BLOCK_GRINDSTONE_USE }
