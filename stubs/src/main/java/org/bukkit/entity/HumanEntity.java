/*
 * Stand-in for the game server's HumanEntity: permissions (set ones, else the defaults of the
 * loaded plugin.yml files), an op flag, an inventory and the window open on top of it. Opening a
 * window closes the last one, and closing fires InventoryCloseEvent.
 */
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends Entity {
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final InventoryView own = new InventoryView(this, new Inventory(null, 5, "Crafting"), inventory);
    private InventoryView view = own;
    private boolean op;

    protected HumanEntity(Location location, UUID id) { super(location, id); }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        String def = Bukkit.getPluginManager().permissionDefault(permission);
        return def.equals("true") || def.equals("op") && op;
    }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(this, top, inventory); top.getViewers().add(this); return view;
    }
    public void closeInventory() {
        if (view == own) return;
        InventoryView old = view; view = own; old.getTopInventory().getViewers().remove(this);
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(old));
    }
}
