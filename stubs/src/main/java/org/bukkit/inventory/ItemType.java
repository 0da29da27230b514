// Stand-in for the Bukkit API (see README).
package org.bukkit.inventory;

/** Paper's registry form of an item type; only used as a type argument. */
public interface ItemType {
}
