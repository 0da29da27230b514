// Stand-in for the Bukkit API (see README): the item meta behind ItemStack.getItemMeta().
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Display name, lore and flags; shulker boxes get {@link Box}, bundles {@link Bundle}. */
public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    /** A fresh meta for the type; null for air. */
    public static ItemMeta of(Material type) {
        if (type == null || type.isAir()) return null;
        if (type.name().endsWith("SHULKER_BOX")) return new Box(type);
        return type.name().endsWith("BUNDLE") ? new Bundle() : new StandInItemMeta();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(Arrays.asList(add)); }

    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof StandInItemMeta m
            && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && flags.equals(m.flags);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, flags); }
    @Override public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", flags=" + flags + "}"; }

    private static ItemStack[] copy(ItemStack[] items) {
        ItemStack[] result = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) result[i] = items[i] == null ? null : items[i].clone();
        return result;
    }

    /** Shulker box meta: its block state is a container of 27 slots. */
    public static class Box extends StandInItemMeta implements BlockStateMeta {
        private final Material type;
        private Container state;

        Box(Material type) { this.type = type; }

        @Override public boolean hasBlockState() { return state != null; }
        /** The box's contents, created empty on first use. */
        @Override public BlockState getBlockState() {
            if (state == null) state = new Contents(type, Bukkit.createInventory(null, 27, "Shulker Box"));
            return state;
        }
        private ItemStack[] items() { return state == null ? new ItemStack[0] : state.getInventory().getContents(); }

        @Override public Box clone() {
            Box copy = (Box) super.clone();
            if (state != null) {
                Inventory inventory = Bukkit.createInventory(null, 27, "Shulker Box");
                inventory.setContents(copy(items()));
                copy.state = new Contents(type, inventory);
            }
            return copy;
        }
        @Override public boolean equals(Object o) { return super.equals(o) && Arrays.equals(items(), ((Box) o).items()); }
        @Override public int hashCode() { return super.hashCode() * 31 + Arrays.hashCode(items()); }
    }

    record Contents(Material getType, Inventory getInventory) implements Container {}

    /** Bundle meta: the items it holds. */
    public static class Bundle extends StandInItemMeta implements BundleMeta {
        private List<ItemStack> items = new ArrayList<>();

        @Override public boolean hasItems() { return !items.isEmpty(); }
        @Override public List<ItemStack> getItems() { return new ArrayList<>(Arrays.asList(copy(items.toArray(new ItemStack[0])))); }
        /**
         * A null list throws NullPointerException here, where Bukkit empties the bundle; null
         * entries are kept as they are, where Bukkit rejects null or air items.
         */
        @Override public void setItems(List<ItemStack> value) { items = new ArrayList<>(Arrays.asList(copy(value.toArray(new ItemStack[0])))); }

        @Override public Bundle clone() {
            Bundle copy = (Bundle) super.clone();
            copy.setItems(items);
            return copy;
        }
        @Override public boolean equals(Object o) { return super.equals(o) && items.equals(((Bundle) o).items); }
        @Override public int hashCode() { return super.hashCode() * 31 + items.hashCode(); }
    }
}
