/* Stand-in for the game server's EquipmentSlot: which hand clicked. */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
