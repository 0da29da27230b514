package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The pricing used when smartBalance is off. Against the target balance, a rich economy lowers
 * sell prices and a poor one raises them: each cycle a price moves by (1 - inflationRatio) times
 * the item's changeWeight, minus supplyDemandStrength of the cycle limit when supply and demand is
 * on, and never by more than maxPriceChangePercentPerCycle. The result stays within the rule's
 * minimum and maximum, and above 0 unless allowZeroPrices.
 */
public final class LegacyPriceCalculator {
    private LegacyPriceCalculator() {}

    public static List<PriceChangeResult> calculate(EconomySnapshot snapshot, Map<String, Long> oldPrices, EconomyBotConfig config) {
        List<PriceChangeResult> changes = new ArrayList<>();
        double limit = config.maxPriceChangePercentPerCycle / 100.0D;
        double supply = config.useSupplyDemand ? config.supplyDemandStrength * limit : 0.0D;
        for (Map.Entry<String, Long> entry : oldPrices.entrySet()) {
            String itemId = entry.getKey();
            // isFrozen also covers a stored rule that is not dynamic.
            if (itemId == null || config.isBlacklisted(itemId) || config.isFrozen(itemId)) continue;
            EconomyBotConfig.ItemRule rule = config.rule(itemId);
            long oldPrice = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
            double change = (1.0D - snapshot.inflationRatio) * rule.changeWeight - supply;
            change = Math.max(-limit, Math.min(limit, change));
            long newPrice = Math.round(oldPrice * (1.0D + change));
            newPrice = Math.max(rule.minimumPrice, Math.min(rule.maximumPrice, newPrice));
            if (!config.allowZeroPrices) newPrice = Math.max(1L, newPrice);
            if (newPrice != oldPrice) changes.add(new PriceChangeResult(itemId, oldPrice, newPrice, rule.category));
        }
        return changes;
    }
}
