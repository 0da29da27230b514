// Stand-in server (see README): an inventory of slots with its holder, title and type.
package standin;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    final InventoryHolder holder;
    final String title;
    final InventoryType type;
    final ItemStack[] items;

    public StandInInventory(InventoryHolder holder, int size, String title, InventoryType type) {
        this.holder = holder;
        this.title = title;
        this.type = type;
        items = new ItemStack[size];
    }

    static boolean empty(ItemStack item) { return item == null || item.getType().isAir() || item.getAmount() <= 0; }

    /** How many slots addItem fills (the player's storage only). */
    int addable() { return items.length; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return empty(items[slot]) ? null : items[slot]; }
    /**
     * The stack is stored as given, not copied, so later changes to it show in the slot;
     * CraftBukkit stores a copy.
     */
    @Override public void setItem(int slot, ItemStack item) { items[slot] = empty(item) ? null : item; }
    @Override public ItemStack[] getContents() { ItemStack[] copy = new ItemStack[items.length]; for (int i = 0; i < copy.length; i++) copy[i] = getItem(i); return copy; }
    /**
     * A longer array has its extra entries ignored here, where CraftBukkit throws
     * IllegalArgumentException.
     */
    @Override public void setContents(ItemStack[] contents) { for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null); }
    @Override public void clear() { java.util.Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public InventoryType getType() { return type; }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack item = add[a];
            int amount = item.getAmount();
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int i = 0; i < addable() && amount > 0; i++) {
                    ItemStack slot = getItem(i);
                    if (pass == 0 ? slot == null || !slot.isSimilar(item) : slot != null) continue;
                    int room = item.getMaxStackSize() - (slot == null ? 0 : slot.getAmount()), n = Math.min(room, amount);
                    if (n <= 0) continue;
                    if (slot == null) { slot = item.clone(); slot.setAmount(n); items[i] = slot; } else slot.setAmount(slot.getAmount() + n);
                    amount -= n;
                }
            }
            if (amount > 0) { ItemStack rest = item.clone(); rest.setAmount(amount); left.put(a, rest); }
        }
        return left;
    }
}
