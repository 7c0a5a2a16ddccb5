/* Stand-in for the game server's Repairable meta: the anvil's repair cost. */
package org.bukkit.inventory.meta;

public interface Repairable extends ItemMeta {
    int getRepairCost();
    void setRepairCost(int cost);
}
