/*
 * Sale totals are added and multiplied here without overflow; stackSellValue multiplies a unit
 * price by a stack's amount this way.
 */
package tamir.simpleeco;

import org.bukkit.inventory.ItemStack;

/** Saturating arithmetic for sale values: negatives count as 0 and results cap at Long.MAX_VALUE. */
public final class StackValueCalculator {
    private StackValueCalculator() {}

    public static long addNonNegative(long a, long b) {
        a = Math.max(0L, a);
        b = Math.max(0L, b);
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    public static long multiplyNonNegative(long a, long b) {
        if (a <= 0L || b <= 0L) return 0L;
        // Comparing with MAX_VALUE / b first avoids wrapping: a = 2^62 and b = 4 gives
        // Long.MAX_VALUE.
        return a > Long.MAX_VALUE / b ? Long.MAX_VALUE : a * b;
    }

    public static long stackSellValue(long unitPrice, ItemStack stack) {
        return multiplyNonNegative(unitPrice, stack.getAmount());
    }
}
