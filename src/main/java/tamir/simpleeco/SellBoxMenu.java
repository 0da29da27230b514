package tamir.simpleeco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A chest whose top 45 slots take items; the bottom row is a bar with a sell button. The items are
 * sold like /sell all when the box closes, its owner quits or the plugin stops, and each box is
 * settled only once.
 */
public final class SellBoxMenu implements InventoryHolder {
    private static final int ITEM_SLOTS = 45;
    private static final int SELL_SLOT = 49;
    private static final Map<UUID, SellBoxMenu> OPEN = new HashMap<>();

    private final Player owner;
    private final Inventory inventory;
    private boolean settled;

    private SellBoxMenu(Player owner) {
        this.owner = owner;
        this.inventory = Bukkit.createInventory(this, 54, "Sell Box");
        for (int slot = ITEM_SLOTS; slot < 54; slot++) inventory.setItem(slot, item(Material.GRAY_STAINED_GLASS_PANE, " "));
        inventory.setItem(SELL_SLOT, item(Material.EMERALD, ChatColor.GREEN + "Sell Items"));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Opens on the next tick, because the menu calls this from inside a click event. */
    public static void open(Player player) {
        if (!SimpleEco.moduleEnabled("sell_box")) return;
        Bukkit.getScheduler().runTask(SimpleEcoPlugin.get(), () -> {
            if (!player.isOnline() || !SimpleEco.moduleEnabled("sell_box")) return;
            SellBoxMenu box = new SellBoxMenu(player);
            OPEN.put(player.getUniqueId(), box);
            player.openInventory(box.inventory);
        });
    }

    /** Settles every open box and closes it; called when the plugin is disabled. */
    public static void sellAllOpen() {
        for (SellBoxMenu box : new ArrayList<>(OPEN.values())) {
            box.settle();
            box.owner.closeInventory();
        }
        OPEN.clear();
    }

    public static void sellOnQuit(Player player) {
        SellBoxMenu box = OPEN.remove(player.getUniqueId());
        if (box != null) box.settle();
    }

    /** True cancels the click: the bottom bar is fixed, and its sell button closes the box. */
    public boolean handleClick(int rawSlot, boolean clickedTop, boolean shift, Player player) {
        if (!clickedTop || rawSlot < ITEM_SLOTS) return false;
        if (rawSlot == SELL_SLOT) Bukkit.getScheduler().runTask(SimpleEcoPlugin.get(), player::closeInventory);
        return true;
    }

    public boolean dragBlocked(Set<Integer> rawSlots) {
        for (int slot : rawSlots) {
            if (slot >= ITEM_SLOTS && slot < 54) return true;
        }
        return false;
    }

    public void sellOnClose(Player player) {
        OPEN.remove(player.getUniqueId(), this);
        settle();
    }

    /**
     * Empties the item slots and sells them as EcoCommands.sellAllNow sells an inventory: one
     * guard check for the total, then the market and sale records. Unsold or refused items go back
     * to the owner, and what does not fit is dropped at their feet.
     */
    private void settle() {
        if (settled) return;
        settled = true;
        List<ItemStack> unsold = new ArrayList<>();
        List<ItemStack> sold = new ArrayList<>();
        long total = 0;
        long count = 0;
        String lastItem = "Items";
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < ITEM_SLOTS; slot++) {
            ItemStack stack = contents[slot];
            if (Materials.isEmpty(stack)) continue;
            inventory.setItem(slot, null);
            long value = SellUtil.stackValue(stack);
            if (value <= 0) {
                unsold.add(stack);
                continue;
            }
            sold.add(stack);
            total = StackValueCalculator.addNonNegative(total, value);
            count = StackValueCalculator.addNonNegative(count, stack.getAmount());
            lastItem = SellUtil.cleanName(Materials.idOf(stack));
        }
        if (sold.isEmpty()) {
            owner.sendMessage(SimpleEco.prefix(EcoMessages.get("sell_none")));
        } else if (!EconomyGuard.sale(owner, total)) {
            unsold.addAll(sold);
        } else {
            for (ItemStack stack : sold) SimpleEco.recordMarketSale(Materials.idOf(stack), stack.getAmount());
            SimpleEco.recordSale(owner, lastItem, count, total);
            owner.sendMessage(SimpleEco.prefix(EcoMessages.format("sell_all", Map.of(
                    "count", Long.toString(count),
                    "amount", MoneyUtil.money(total)
            ))));
        }
        if (unsold.isEmpty()) return;
        for (ItemStack left : owner.getInventory().addItem(unsold.toArray(new ItemStack[0])).values()) {
            owner.getWorld().dropItemNaturally(owner.getLocation(), left);
        }
        owner.updateInventory();
    }

    private static ItemStack item(Material material, String name) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
