/* Stand-in for the game server's Container: a block state holding its own inventory. */
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {}
