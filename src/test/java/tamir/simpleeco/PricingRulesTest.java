/*
 * Checks prices against fixed numbers in three places: prices derived from recipes in
 * PriceManager, the bounded snapshot history in PriceHistoryStorage, and the per-cycle changes
 * from DynamicPriceCalculator. The last test builds its own config and snapshot for each
 * calculation.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class PricingRulesTest extends PluginTest {
    @Test
    void recipeCapsOnlyLowerAndSkipAdminPrices() {
        PriceManager.setPrice(Material.WHEAT, 1000);
        // Even with wheat at 1000, bread is expected to stay at 20, so a costly ingredient does
        // not push a crafted price up.
        assertEquals(20, PriceManager.getPrice(Material.BREAD));
        PriceManager.setPrice(Material.WHEAT, 2);
        // Cheap wheat does pull bread down, to 6.
        assertEquals(6, PriceManager.getPrice(Material.BREAD));
        // Once bread has a price set on it directly, a later ingredient change is expected to
        // leave it at 100.
        PriceManager.setPrice(Material.BREAD, 100);
        PriceManager.setPrice(Material.WHEAT, 1);
        assertEquals(100, PriceManager.getPrice(Material.BREAD));
    }

    @Test
    void historyIsNewestFirstAndBounded() {
        PriceHistoryStorage.load(folder.resolve("history.json"));
        int max = PriceHistoryStorage.MAX_SNAPSHOTS;
        // Adds five more snapshots than the limit, stamped 1 to max + 5, so the five oldest have
        // to go.
        for (int i = 1; i <= max + 5; i++) {
            EconomySnapshot snapshot = new EconomySnapshot();
            snapshot.timestampMillis = i;
            PriceHistoryStorage.add(snapshot);
        }
        // recent(n) is expected newest first.
        assertEquals(List.of(max + 5L, max + 4L), PriceHistoryStorage.recent(2).stream().map(s -> s.timestampMillis).toList());
        // Loading the same file again expects the history to have been written there.
        PriceHistoryStorage.load(folder.resolve("history.json"));
        List<EconomySnapshot> all = PriceHistoryStorage.recent(max + 5);
        // After the reload exactly max snapshots remain, with max + 5 first and 6 last, so stamps
        // 1 to 5 were dropped.
        assertEquals(List.of(max, max + 5L, 6L), List.of(all.size(), all.get(0).timestampMillis, all.get(max - 1).timestampMillis));
    }

    @Test
    void legacyPricesMoveWithinTheCycleLimitAndRules() {
        EconomyBotConfig config = new EconomyBotConfig();
        config.smartBalance = false;
        // The gold rule's second number, 240, is where gold's falling price stops below.
        config.itemRules.put("minecraft:gold_ingot", new EconomyBotConfig.ItemRule(-1, 240, 1000, "mining", true, 1.0));
        // Emerald is frozen, so it never appears among the changes.
        config.frozenItems.add("minecraft:emerald");
        Map<String, Long> prices = Map.of("minecraft:diamond", 1000L, "minecraft:gold_ingot", 252L, "minecraft:emerald", 850L);
        // At ratio 3.0 diamond falls only 10%, to 900. At that rate gold would reach 226.8, but it
        // stops at 240.
        assertEquals(Map.of("minecraft:diamond", 900L, "minecraft:gold_ingot", 240L), legacy(3.0, prices, config));
        // At ratio 0.96 both rise 4%: 1000 becomes 1040, and 252 becomes 262.08, kept as 262.
        assertEquals(Map.of("minecraft:diamond", 1040L, "minecraft:gold_ingot", 262L), legacy(0.96, prices, config));
        config.useSupplyDemand = true;
        config.supplyDemandStrength = 0.4;
        // With supply and demand on at this strength, the same inputs give no change at all.
        assertEquals(Map.of(), legacy(0.96, prices, config));
    }

    /**
     * Only the snapshot's inflation ratio is set. Collectors.toMap throws if the result names an
     * item twice.
     */
    static Map<String, Long> legacy(double inflationRatio, Map<String, Long> prices, EconomyBotConfig config) {
        EconomySnapshot snapshot = new EconomySnapshot();
        snapshot.inflationRatio = inflationRatio;
        return DynamicPriceCalculator.calculate(snapshot, prices, config).stream().collect(Collectors.toMap(c -> c.itemId, c -> c.newPrice));
    }
}
