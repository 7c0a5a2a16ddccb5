/* Stand-in for the game server's hopper block state: a container of five slots. */
package org.bukkit.block;

public interface Hopper extends Container {}
