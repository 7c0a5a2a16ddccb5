/* Stand-in for the game server's Damageable meta: wear, and a maximum that overrides the type's. */
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
    boolean hasMaxDamage();
    int getMaxDamage();
    void setMaxDamage(Integer maxDamage);
}
