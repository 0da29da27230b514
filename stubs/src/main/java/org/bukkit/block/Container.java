// Stand-in for the Bukkit API (see README).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** A block state with an inventory (chest, barrel, shulker box). */
public interface Container extends BlockState {
    Inventory getInventory();
}
