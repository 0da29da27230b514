// Stand-in for the Bukkit API (see README).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open inventory window: the top (opened) inventory above the player's own. */
public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
    String getTitle();
}
