/* Stand-in for the game server's InventoryAction: what a click would do. */
package org.bukkit.event.inventory;

public enum InventoryAction { NOTHING, PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE, PLACE_ALL, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY }
