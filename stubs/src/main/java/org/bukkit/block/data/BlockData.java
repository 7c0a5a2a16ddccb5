/* Stand-in for the game server's BlockData: the data of one block type. */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData { Material getMaterial(); }
