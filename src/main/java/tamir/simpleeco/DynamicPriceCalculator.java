/*
 * Computes new sell prices for items from the wealth figures in a snapshot. calculate derives one
 * economy multiplier and stores it back on the snapshot. For each dynamic item that is not
 * blacklisted or frozen, nextPrice moves the current price toward a target between the item's
 * original price and a ceiling. Only changed positive prices are returned, and with smart
 * balancing off the whole job goes to LegacyPriceCalculator.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicPriceCalculator {
    public static List<PriceChangeResult> calculate(EconomySnapshot snapshot, Map<String, Long> oldPrices, EconomyBotConfig config) {
        List<PriceChangeResult> changes = new ArrayList<>();
        // Any null input or disabled price changes yields an empty list, not null.
        if (snapshot == null || oldPrices == null || config == null || !config.allowSellPriceChanges) return changes;
        if (!config.smartBalance) return LegacyPriceCalculator.calculate(snapshot, oldPrices, config);

        double multiplier = economyMultiplier(snapshot, config);
        snapshot.economyMultiplier = multiplier;

        for (Map.Entry<String, Long> entry : oldPrices.entrySet()) {
            String itemId = entry.getKey();
            if (itemId == null || config.isBlacklisted(itemId) || config.isFrozen(itemId)) continue;

            long oldPrice = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
            EconomyBotConfig.ItemRule rule = config.rule(itemId);
            if (!rule.dynamic) continue;

            long original = originalPrice(itemId, rule);
            if (original <= 0L) continue;

            long newPrice = nextPrice(oldPrice, original, multiplier, rule, config);
            if (newPrice != oldPrice && isValid(newPrice)) {
                changes.add(new PriceChangeResult(itemId, oldPrice, newPrice, rule.category));
            }
        }
        return changes;
    }

    static long nextPrice(
        long currentPrice,
        long originalPrice,
        double multiplier,
        EconomyBotConfig.ItemRule rule,
        EconomyBotConfig config
    ) {
        long min = originalPrice;
        long max = ceiling(originalPrice, rule, config);
        double weight = safeWeight(rule);
        // Weight scales the deviation from 1: multiplier 1.4 with weight 0.5 gives 1.2, and weight
        // 0 pins the target to the original price.
        double adjustedMultiplier = 1.0 + (multiplier - 1.0) * weight;
        double target = originalPrice * adjustedMultiplier * supplyMultiplier(config);
        long desired = clamp(Math.round(target), min, max);

        // Repair jumps straight back to the original, skipping smoothing and the per-cycle limits.
        if (config.repairPricesBelowOriginal && currentPrice < originalPrice) {
            return clamp(originalPrice, min, max);
        }

        long base = Math.max(currentPrice, min);
        double difference = (double) desired - base;
        double smoothed = difference * config.priceSmoothingFactor;
        double up = base * config.maximumIncreasePerCycle;
        double down = base * config.maximumDecreasePerCycle;
        // The step is a fraction of the gap, bounded by per-cycle shares of base: base 100,
        // desired 200, smoothing 0.25 and increase limit 0.1 give step 25, capped to 10, so 110.
        smoothed = Math.max(-down, Math.min(up, smoothed));

        long next = base + Math.round(smoothed);
        // Rounding can zero a small upward step; forcing +1 keeps prices from stalling below
        // target.
        if (next == base && desired > base) next = base + 1L;
        return clamp(next, min, max);
    }

    static double economyMultiplier(EconomySnapshot snapshot, EconomyBotConfig config) {
        long smoothedMedian = Math.max(0L, snapshot.smoothedMedianBalance);
        long smoothedAverage = Math.max(0L, snapshot.smoothedAverageBalance);
        // Median 1000 and average 6000 blend to 800 + 1200 = 2000.
        double effectiveBalance = smoothedMedian * 0.80 + smoothedAverage * 0.20;

        double raw;
        if (config.wealthCheckpoints.isEmpty()) {
            raw = logarithmicMultiplier(effectiveBalance, config);
            double wealthyShare = Math.max(0.0, Math.min(1.0, snapshot.wealthyShare));
            // The wealthy share is squared, so 0.5 adds a quarter of wealthyShareStrength.
            raw *= 1.0 + wealthyShare * wealthyShare * config.wealthyShareStrength;
        } else {
            raw = checkpointMultiplier(effectiveBalance, config);
        }

        if (Double.isNaN(raw) || Double.isInfinite(raw)) raw = 1.0;
        // Non-finite results fall back to 1 before clamping to the range 1 to
        // maximumPriceMultiplier.
        return Math.max(1.0, Math.min(config.maximumPriceMultiplier, raw));
    }

    private static double logarithmicMultiplier(double effectiveBalance, EconomyBotConfig config) {
        double reference = Math.max(1L, config.referenceBalance);
        double ratio = effectiveBalance / reference;
        if (ratio <= 0.0) return 1.0;
        // A balance equal to the reference with strength 1 gives 1 + log10(2), about 1.30.
        return 1.0 + Math.log10(1.0 + ratio) * config.inflationStrength;
    }

    /**
     * Piecewise-linear lookup over checkpoints taken in ascending medianBalance, called only with
     * a non-empty list: below the first it ramps up from 1 at zero balance, above the last it
     * holds the last target, and between two it interpolates, so halfway from 1.2 to 1.6 gives
     * 1.4.
     */
    private static double checkpointMultiplier(double effectiveBalance, EconomyBotConfig config) {
        List<EconomyBotConfig.WealthCheckpoint> points = config.wealthCheckpoints;
        EconomyBotConfig.WealthCheckpoint first = points.get(0);
        if (effectiveBalance <= first.medianBalance) {
            double reference = Math.max(1.0, first.medianBalance);
            double ratio = Math.max(0.0, effectiveBalance) / reference;
            return 1.0 + (first.targetMultiplier - 1.0) * ratio;
        }

        EconomyBotConfig.WealthCheckpoint last = points.get(points.size() - 1);
        if (effectiveBalance >= last.medianBalance) return last.targetMultiplier;

        for (int i = 0; i < points.size() - 1; i++) {
            EconomyBotConfig.WealthCheckpoint a = points.get(i);
            EconomyBotConfig.WealthCheckpoint b = points.get(i + 1);
            if (effectiveBalance >= a.medianBalance && effectiveBalance <= b.medianBalance) {
                double span = (double) b.medianBalance - a.medianBalance;
                // Equal neighbouring balances would divide by zero, so the later target is used.
                if (span <= 0.0) return b.targetMultiplier;
                double progress = (effectiveBalance - a.medianBalance) / span;
                return a.targetMultiplier + (b.targetMultiplier - a.targetMultiplier) * progress;
            }
        }
        return last.targetMultiplier;
    }

    private static double supplyMultiplier(EconomyBotConfig config) {
        if (!config.useSupplyDemand) return 1.0;
        // Lowers the target by strength times the maximum adjustment, capped at that maximum:
        // maximum 0.2 and strength 0.5 give a factor of 0.9.
        double adjustable = config.maximumSupplyAdjustment * config.supplyDemandStrength;
        adjustable = Math.max(0.0, Math.min(config.maximumSupplyAdjustment, adjustable));
        return 1.0 - adjustable;
    }

    static long originalPrice(String itemId, EconomyBotConfig.ItemRule rule) {
        // Priority is a positive admin price, then the rule's base price, then the PriceManager
        // base price floored at 0.
        long adminBase = PriceManager.adminPrice(itemId);
        if (adminBase > 0L) return adminBase;
        if (rule != null && rule.basePrice > 0L) return rule.basePrice;
        return Math.max(0L, PriceManager.getBasePrice(itemId));
    }

    private static long ceiling(long originalPrice, EconomyBotConfig.ItemRule rule, EconomyBotConfig config) {
        double multiplied = originalPrice * config.maximumPriceMultiplier;
        long configured = multiplied >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.round(multiplied);
        if (rule != null && rule.maximumPrice > 0L) configured = Math.min(configured, rule.maximumPrice);
        // The ceiling never falls below the original, so the clamp bounds stay ordered even with a
        // low per-item maximum.
        return Math.max(originalPrice, configured);
    }

    private static double safeWeight(EconomyBotConfig.ItemRule rule) {
        if (rule == null) return 1.0;
        double value = rule.changeWeight;
        if (Double.isNaN(value) || Double.isInfinite(value)) return 1.0;
        // Weights outside 0 to 5 are clamped, and non-finite ones count as 1.
        return Math.max(0.0, Math.min(5.0, value));
    }

    private static boolean isValid(long price) {
        return price > 0L;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
