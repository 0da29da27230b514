/*
 * Builds an economy snapshot from a map of player balances. It computes totals, average and median
 * over active players, the wealthy share, and an inflation ratio against the configured target.
 * Average and median also pass through exponential smoothing kept in static fields shared by all
 * callers; -1 marks them unset. Only calls with advanceSmoothing true move that state, and
 * restoreSmoothed or resetSmoothed seed or clear it.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EconomyAnalyzer {
    private static long smoothedMedian = -1L;
    private static long smoothedAverage = -1L;

    /**
     * Shorthand that computes a snapshot without advancing the stored smoothing.
     */
    public static EconomySnapshot snapshot(Map<String,Long> balances, Map<String,Long> currentPrices, EconomyBotConfig config) { return snapshot(balances, currentPrices, config, false); }
    public static EconomySnapshot snapshot(Map<String,Long> balances, Map<String,Long> currentPrices, EconomyBotConfig config, boolean advanceSmoothing) {
        EconomySnapshot s = new EconomySnapshot();
        s.timestampMillis = System.currentTimeMillis();
        s.pricesBefore.putAll(currentPrices);
        List<Long> vals = new ArrayList<>();
        List<Long> active = new ArrayList<>();
        // Long.MIN_VALUE turns off activity filtering. With 30 days the cutoff is 30 × 86,400,000
        // = 2,592,000,000 ms before now.
        long cutoff = config != null && config.ignoreInactivePlayers ? s.timestampMillis - activeDays(config) * 86_400_000L : Long.MIN_VALUE;
        if (balances != null) for (Map.Entry<String,Long> e : balances.entrySet()) {
            // Null balances are skipped, and negative ones count as 0. The total saturates at
            // Long.MAX_VALUE instead of wrapping.
            Long bal = e.getValue(); if(bal==null) continue; long value=Math.max(0L, bal); vals.add(value); s.totalMoney=safeAdd(s.totalMoney,value);
            if (isActive(e.getKey(), cutoff)) active.add(value);
        }
        s.playerCount=vals.size();
        // When no player counts as active, the statistics fall back to all balances.
        List<Long> stats = active.isEmpty() ? vals : active;
        s.activePlayerCount = stats.size();
        if (stats.isEmpty()) {
            // An empty balance map yields 1000 for both average and median.
            s.averageBalance = 1000L; s.medianBalance = 1000L;
        } else {
            long total = 0L;
            for (long v : stats) total = safeAdd(total, v);
            s.averageBalance = Math.max(0L, Math.round((double) total / stats.size()));
            s.medianBalance = median(stats);
        }
        long rich = config == null ? 1_000_000L : config.wealthyBalanceThreshold;
        for (long v : stats) if (v >= rich) s.wealthyPlayerCount++;
        s.wealthyShare = stats.isEmpty() ? 0.0D : (double) s.wealthyPlayerCount / stats.size();
        applySmoothing(s, config, advanceSmoothing);
        long target = Math.max(1L, config == null ? 100_000L : config.targetAverageBalance);
        // Median mode blends both values. For example, average 200,000 and median 100,000 give
        // 90,000 + 55,000 = 145,000; against a target of 100,000 that is a ratio of 1.45, which is
        // RISING.
        double inflationBasis = config != null && config.useMedianBalance ? s.averageBalance * 0.45D + s.medianBalance * 0.55D : s.averageBalance;
        s.inflationRatio=Math.max(0.0D, inflationBasis/target); s.inflationLevel=inflationLevel(s.inflationRatio); return s;
    }

    private static void applySmoothing(EconomySnapshot s, EconomyBotConfig config, boolean advance) {
        double alpha = config == null ? 0.20D : config.statisticsSmoothingFactor;
        long median; long average;
        // The first call, with either value unset, uses the raw values. After that each value
        // moves by alpha, so with alpha 0.2 a smoothed 100,000 and a new 150,000 give 110,000.
        if (smoothedMedian < 0 || smoothedAverage < 0) { median = s.medianBalance; average = s.averageBalance; }
        else { median = Math.round(smoothedMedian*(1D-alpha)+s.medianBalance*alpha); average = Math.round(smoothedAverage*(1D-alpha)+s.averageBalance*alpha); }
        // Without advance the blended values only go into the snapshot, so repeated previews leave
        // the state unchanged.
        if (advance) { smoothedMedian = median; smoothedAverage = average; }
        s.smoothedMedianBalance = Math.max(0L, median); s.smoothedAverageBalance = Math.max(0L, average);
    }
    /**
     * Negative arguments are ignored and keep the current value.
     */
    public static void restoreSmoothed(long median, long average) { if (median >= 0) smoothedMedian = median; if (average >= 0) smoothedAverage = average; }
    public static long smoothedMedian() { return smoothedMedian; }
    public static long smoothedAverage() { return smoothedAverage; }
    public static void resetSmoothed() { smoothedMedian = -1L; smoothedAverage = -1L; }

    private static boolean isActive(String id, long cutoff) {
        if (cutoff == Long.MIN_VALUE) return true;
        // Players with no lastSeen record, or no data loaded at all, count as active.
        if (id == null || SimpleEco.DATA == null || SimpleEco.DATA.lastSeen == null) return true;
        Long seen = SimpleEco.DATA.lastSeen.get(id); return seen == null || seen >= cutoff;
    }
    /**
     * activePlayerDays takes priority, and inactivePlayerDays applies when it is not positive; the
     * result is at least 1.
     */
    private static int activeDays(EconomyBotConfig config) { int v = config.activePlayerDays > 0 ? config.activePlayerDays : config.inactivePlayerDays; return Math.max(1, v); }

    /**
     * Sorts a copy. An even count averages the two middle values, so [10, 20, 30, 40] gives 25.
     */
    private static long median(List<Long> values){List<Long> c=new ArrayList<>(values);Collections.sort(c);int middle=c.size()/2;if(c.size()%2==0)return Math.round((c.get(middle-1)+c.get(middle))/2D);return c.get(middle);}
    private static long safeAdd(long a,long b){return b>Long.MAX_VALUE-a?Long.MAX_VALUE:a+b;}

    /**
     * Upper bands are checked first. For example, 1.0 is NORMAL, 0.7 is LOW and 0.4 is VERY_LOW.
     */
    public static String inflationLevel(double ratio){if(ratio>=5.0D)return"EXTREME";if(ratio>=2.0D)return"HIGH";if(ratio>=1.15D)return"RISING";if(ratio<=0.5D)return"VERY_LOW";if(ratio<=0.85D)return"LOW";return"NORMAL";}
}
