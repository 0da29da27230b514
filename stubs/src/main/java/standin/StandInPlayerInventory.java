// Stand-in server (see README): a player's inventory: 36 storage slots (hotbar 0-8), 4 armour slots, off hand.
package standin;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    int held;

    public StandInPlayerInventory(StandInPlayer player) { super(player, 41, "Inventory", InventoryType.PLAYER); }

    @Override int addable() { return 36; }
    @Override public ItemStack getItemInMainHand() { ItemStack item = getItem(held); return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public int getHeldItemSlot() { return held; }
    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), 36); }
    /**
     * Entries past 36 are ignored here, where CraftBukkit rejects a longer array.
     */
    @Override public void setStorageContents(ItemStack[] contents) { for (int i = 0; i < 36; i++) setItem(i, i < contents.length ? contents[i] : null); }
}
