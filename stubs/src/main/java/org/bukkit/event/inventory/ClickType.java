/* Stand-in for the game server's ClickType: how a window slot was clicked. */
package org.bukkit.event.inventory;

public enum ClickType { LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK, SWAP_OFFHAND, DROP }
