/* Stand-in for the game server's CraftItemEvent: taking a crafting result. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Recipe;

/**
 * Extends Event only, unlike Bukkit's, which is an InventoryClickEvent.
 */
public class CraftItemEvent extends Event implements Cancellable {
    private final Recipe recipe;
    private final HumanEntity who;

    public CraftItemEvent(Recipe recipe, HumanEntity who) { this.recipe = recipe; this.who = who; }
    public Recipe getRecipe() { return recipe; }
    public HumanEntity getWhoClicked() { return who; }
}
