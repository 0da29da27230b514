// Stand-in for the Bukkit API (see README).
package org.bukkit.event.inventory;

/** CRAFTING is the player's own 2x2 grid, the top inventory when nothing else is open. */
public enum InventoryType { CHEST, PLAYER, CRAFTING }
