/*
 * Works out what item stacks sell for, including items held inside container blocks and bundles,
 * and lists the sellable slots of a player's inventory. The public stackValue first checks the
 * whole nested tree with validStack and returns 0 if any part is rejected. Only after that does
 * the private recursive stackValue price each stack and add the value of its contents.
 * inventorySales walks the main inventory through that entry point, and inventoryValue and
 * handValue build on it.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class SellUtil {
    private static final int MAX_NESTING = 3;

    /**
     * One sellable inventory slot: its index, the stack, its item id, a readable name, the stack
     * amount and the stack's full value including nested contents.
     */
    public record SaleLine(int slot, ItemStack stack, String itemId, String itemName, int count, long total) {}

    public static long stackValue(ItemStack item) {
        // The one-element array is a shared mutable counter, so every recursive call adds to the
        // same total of visited stacks.
        return validStack(item, 0, new int[]{0}) ? stackValue(item, 0) : 0L;
    }

    // Rejects oversized stacks, too deep nesting and too many nested items in total.
    private static boolean validStack(ItemStack item, int depth, int[] counter) {
        if (Materials.isEmpty(item)) return true;
        // The counter rises before the check and counts the root too, so the 4097th non-empty
        // stack in a tree rejects it. Depth runs 0 for the root up to 3, and a stack larger than
        // its maximum size fails at once.
        if (++counter[0] > 4096 || depth > MAX_NESTING || item.getAmount() > item.getMaxStackSize()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BlockStateMeta blockMeta && blockMeta.hasBlockState()
                && blockMeta.getBlockState() instanceof Container c) {
            for (ItemStack entry : c.getInventory().getContents()) {
                if (!validStack(entry, depth + 1, counter)) return false;
            }
        }
        // Bundle contents are checked separately from container contents, so an item whose meta is
        // both is walked both ways.
        if (meta instanceof BundleMeta bundle) {
            for (ItemStack entry : bundle.getItems()) {
                if (!validStack(entry, depth + 1, counter)) return false;
            }
        }
        return true;
    }

    private static long stackValue(ItemStack stack, int depth) {
        if (Materials.isEmpty(stack)) return 0L;
        long price = PriceManager.getPrice(stack);
        long value = StackValueCalculator.stackSellValue(price, stack);
        // At depth 3 the contents are ignored, which matches the deepest level validStack accepts.
        if (depth >= MAX_NESTING || !stack.hasItemMeta()) return value;

        long nestedUnit = 0;
        ItemMeta meta = stack.getItemMeta();
        if (meta instanceof BlockStateMeta blockMeta && blockMeta.hasBlockState()
                && blockMeta.getBlockState() instanceof Container c) {
            for (ItemStack entry : c.getInventory().getContents())
                nestedUnit = StackValueCalculator.addNonNegative(nestedUnit, stackValue(entry, depth + 1));
        }
        if (meta instanceof BundleMeta bundle && bundle.hasItems()) {
            for (ItemStack entry : bundle.getItems())
                nestedUnit = StackValueCalculator.addNonNegative(nestedUnit, stackValue(entry, depth + 1));
        }
        // Nested value is per unit and scales with the amount: a base value of 10, nested contents
        // worth 50 and an amount of 2 give 10 + 100 = 110.
        return StackValueCalculator.addNonNegative(value, StackValueCalculator.multiplyNonNegative(nestedUnit, stack.getAmount()));
    }

    public static long handValue(Player player) {
        if (player == null) return 0;
        return stackValue(player.getInventory().getItemInMainHand());
    }

    public static long inventoryValue(Player player) {
        long total = 0;
        for (SaleLine line : inventorySales(player)) total = StackValueCalculator.addNonNegative(total, line.total());
        return total;
    }

    public static List<SaleLine> inventorySales(Player player) {
        List<SaleLine> result = new ArrayList<>();
        if (player == null) return result;
        PlayerInventory inv = player.getInventory();
        // Bukkit indices 0–35 are the hotbar and main storage, so armor and off-hand slots are
        // never listed.
        for (int i = 0; i < 36; i++) {
            ItemStack item = inv.getItem(i);
            if (Materials.isEmpty(item)) continue;
            long value = stackValue(item);
            // This also drops stacks that failed validation, because those return 0.
            if (value <= 0) continue;
            String id = Materials.idOf(item);
            result.add(new SaleLine(i, item, id, cleanName(id), item.getAmount(), value));
        }
        return result;
    }

    public static Material materialFromId(String id) {
        return Materials.material(id);
    }

    public static String normalizeItemId(String id) {
        return Materials.normalizeId(id);
    }

    public static String cleanName(String id) {
        // For example, "minecraft:oak_log" loses its namespace and becomes "Oak log". Only the
        // first letter is capitalised.
        if (id == null || id.isBlank()) return "Unknown Item";
        String c = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        c = c.replace('_', ' ');
        if (c.length() <= 1) return c.toUpperCase();
        return c.substring(0, 1).toUpperCase() + c.substring(1);
    }
}
