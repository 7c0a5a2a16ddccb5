/* Stand-in for the game server's Particle: nothing is drawn. */
package org.bukkit;

public enum Particle { SMOKE }
