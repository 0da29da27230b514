// Stand-in for the Bukkit API (see README).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    int getHeldItemSlot();
    /** The 36 main slots (hotbar 0-8, then 9-35). */
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items);
}
