/*
 * Carries the results of one market analysis as plain public fields with no behaviour: prices
 * before and after, balance statistics, inflation figures and the individual price changes.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One market analysis, kept in economy-history.json. Field names are the JSON keys. */
public class EconomySnapshot {
    public long timestampMillis;
    /**
     * LinkedHashMap keeps the order in which prices are put when a snapshot is built in code.
     */
    public Map<String, Long> pricesBefore = new LinkedHashMap<>();
    public Map<String, Long> pricesAfter = new LinkedHashMap<>();
    public long totalMoney;
    public int playerCount;
    public int activePlayerCount;
    public long averageBalance;
    public long medianBalance;
    public int wealthyPlayerCount;
    public double wealthyShare;
    public long smoothedMedianBalance;
    public long smoothedAverageBalance;
    public double inflationRatio;
    public String inflationLevel = "NORMAL";
    public double economyMultiplier;
    public List<PriceChangeResult> changes = new ArrayList<>();
    public int changedPrices;
}
