/*
 * Runs the automatic price adjuster that periodically rebalances item prices against player
 * balances, using static state shared by every caller. load reads the bot config and price history
 * and sets the first deadline. tick then checks that wall-clock deadline, and runUpdate builds a
 * snapshot, asks DynamicPriceCalculator for changes and, unless simulating, applies and persists
 * them. onWorldDataReady restores smoothed balance figures and runs a one-time repair of prices
 * that sit below their original value. The setters change the shared config in place, save it, and
 * sometimes reschedule.
 */
package tamir.simpleeco;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

public class EconomyBotManager {
    /**
     * Starts as a default config, so tick and the setters work before load; load and reload
     * replace it wholesale rather than mutating it.
     */
    private static EconomyBotConfig config = new EconomyBotConfig();
    /**
     * Stays null until load, and saveConfig and reload do nothing while it is null.
     */
    private static Path configFile;
    private static Path dataDir;
    /**
     * Epoch milliseconds from System.currentTimeMillis, compared in tick against the current wall
     * clock.
     */
    private static long nextUpdateMillis;
    private static int tickCounter;
    private static EconomySnapshot lastSnapshot;

    public static void load(Path configDir) {
        configFile = configDir.resolve("economy-bot.json");
        dataDir = configDir;
        config = EconomyBotConfig.load(configFile);
        PriceHistoryStorage.load(configDir.resolve("economy-history.json"));
        // Must run after the config is loaded, because the interval comes from it.
        scheduleNext(System.currentTimeMillis());
    }

    public static void onWorldDataReady(Path configDir) {
        dataDir = configDir;
        // Seeds the analyzer with the persisted smoothed values, so smoothing carries on from them
        // instead of starting over.
        if (SimpleEco.DATA != null) EconomyAnalyzer.restoreSmoothed(SimpleEco.DATA.smoothedMedianBalance, SimpleEco.DATA.smoothedAverageBalance);
        migrateSmartBalance(configDir);
    }

    private static void migrateSmartBalance(Path configDir) {
        // If either flag is off, it returns without marking the migration done, so a later call
        // with both flags on still runs it.
        if (SimpleEco.DATA == null || !config.smartBalance || !config.repairPricesBelowOriginal) return;
        if (SimpleEco.DATA.smartBalanceMigrated) return;
        Map<String, Long> prices = PriceManager.allPrices();
        // With no prices there is nothing to repair, so it is marked done and no backup is taken.
        if (prices.isEmpty()) {
            SimpleEco.DATA.smartBalanceMigrated = true;
            return;
        }
        // Backups are taken before any price is touched.
        backupEconomyFiles(configDir);
        // Copies every price so that applyPriceChanges gets the full map with only the low entries
        // raised: current 40 and original 100 becomes 100, while current 150 stays 150.
        Map<String, Long> repaired = new LinkedHashMap<>(prices);
        int repairedCount = 0;
        for (Map.Entry<String, Long> entry : prices.entrySet()) {
            String itemId = entry.getKey();
            if (itemId == null || config.isBlacklisted(itemId) || config.isFrozen(itemId)) continue;
            // A null price counts as 0, so it is always raised to any positive original.
            long current = entry.getValue() == null ? 0L : entry.getValue();
            long original = DynamicPriceCalculator.originalPrice(itemId, config.rule(itemId));
            // An original of 0 or less gives no baseline, so that item is left alone.
            if (original <= 0L || current >= original) continue;
            repaired.put(itemId, original);
            repairedCount++;
        }
        // The done flag is set and saved even when nothing was repaired, so the migration runs at
        // most once per data set.
        if (repairedCount > 0) PriceManager.applyPriceChanges(repaired);
        SimpleEco.DATA.smartBalanceMigrated = true;
        SimpleEco.save();
        SimpleEco.LOGGER.info("Smart Balance migration complete. Restored {} price(s) to their original value.", repairedCount);
    }

    private static void backupEconomyFiles(Path configDir) {
        // All four backups from one migration share this millisecond stamp; a failed copy only
        // logs a warning, and the migration goes on.
        String stamp = String.valueOf(System.currentTimeMillis());
        for (String name : new String[]{"economy.json", "prices.json", "economy-history.json", "economy-bot.json"}) {
            Path source = configDir.resolve(name);
            if (!Files.exists(source)) continue;
            try {
                Path backup = configDir.resolve(name + ".pre-smartbalance-" + stamp + ".bak");
                Files.copy(source, backup, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                SimpleEco.LOGGER.warn("Could not back up {} before migration: {}", name, e.getMessage());
            }
        }
    }
    public static EconomyBotConfig config() { return config; }
    /**
     * fix runs before writing, so the saved file holds the adjusted values.
     */
    public static void saveConfig() { if (configFile != null) { config.fix(); config.save(configFile); } }
    /**
     * Reloading restarts the countdown from now with the new interval.
     */
    public static void reload() { if (configFile != null) { config = EconomyBotConfig.load(configFile); scheduleNext(System.currentTimeMillis()); } }

    public static void clearServerState() {
        tickCounter = 0;
        lastSnapshot = null;
        scheduleNext(System.currentTimeMillis());
    }

    public static void tick() {
        if (!config.enabled) return;
        // Only check the schedule once every 20 ticks.
        tickCounter++;
        if (tickCounter < 20) return;
        tickCounter = 0;
        long now = System.currentTimeMillis();
        // The next deadline is counted from now, not from the old deadline, so missed intervals
        // are not caught up: with a 30-minute interval, a check that fires 2 minutes late sets the
        // next one 30 minutes later.
        if (now >= nextUpdateMillis) {
            runUpdate(false, false);
            scheduleNext(now);
        }
    }

    /**
     * Forced, so the player-count gate is skipped, and simulated, so nothing is applied or saved;
     * the returned snapshot still holds the computed changes and pricesAfter.
     */
    public static EconomySnapshot simulate() { return runUpdate(true, true); }
    /**
     * A real update that ignores the player minimum and restarts the schedule from now.
     */
    public static EconomySnapshot runNow() {
        EconomySnapshot snapshot = runUpdate(false, true);
        scheduleNext(System.currentTimeMillis());
        return snapshot;
    }
    public static EconomySnapshot analyzeCurrent() {
        if (SimpleEco.DATA == null) return new EconomySnapshot();
        return EconomyAnalyzer.snapshot(SimpleEco.playerBalances(), PriceManager.allPrices(), config);
    }

    private static EconomySnapshot runUpdate(boolean simulate, boolean forced) {
        // Returns null when no economy data is loaded, so simulate and runNow can return null.
        if (SimpleEco.DATA == null) return null;
        SimpleEco.DATA.fixNulls();
        Map<String, Long> beforePrices = PriceManager.allPrices();
        // The last argument is true only for real updates.
        EconomySnapshot snapshot = EconomyAnalyzer.snapshot(SimpleEco.playerBalances(), beforePrices, config, !simulate);
        // Below the minimum, the snapshot comes back with no changes and prices stay as they are.
        if (!forced && snapshot.playerCount < config.minimumPlayersForUpdate) {
            if (config.logEveryUpdate) SimpleEco.LOGGER.info("Skipped economy update. Players in balance data: {}/{}", snapshot.playerCount, config.minimumPlayersForUpdate);
            return snapshot;
        }
        List<PriceChangeResult> changes = DynamicPriceCalculator.calculate(snapshot, beforePrices, config);
        // Starts from every current price and overlays only the changed items, so unchanged items
        // keep their price in the applied map.
        Map<String, Long> newPrices = new LinkedHashMap<>(beforePrices);
        for (PriceChangeResult change : changes) newPrices.put(change.itemId, change.newPrice);
        snapshot.changes.addAll(changes);
        snapshot.changedPrices = changes.size();
        snapshot.pricesAfter.putAll(newPrices);
        // Recipe caps are applied after the new prices, and stats, history and lastSnapshot are
        // recorded only here, so a simulation leaves all stored state untouched.
        if (!simulate) {
            PriceManager.applyPriceChanges(newPrices);
            PriceManager.applyRecipeCaps();
            SimpleEco.DATA.lastAutoPriceAdjustmentMillis = snapshot.timestampMillis;
            SimpleEco.DATA.lastAutoPriceAverageBalance = snapshot.averageBalance;
            SimpleEco.DATA.lastAutoPricePlayerCount = snapshot.playerCount;
            SimpleEco.DATA.smoothedMedianBalance = snapshot.smoothedMedianBalance;
            SimpleEco.DATA.smoothedAverageBalance = snapshot.smoothedAverageBalance;
            SimpleEco.save();
            PriceHistoryStorage.add(snapshot);
            lastSnapshot = snapshot;
            log(snapshot);
        }
        return snapshot;
    }

    public static void setEnabled(boolean enabled) { config.enabled = enabled; saveConfig(); }
    /**
     * Clamped to at least 1 minute, and the pending deadline is recomputed with the new interval.
     */
    public static void setIntervalMinutes(int minutes) { config.updateIntervalMinutes = Math.max(1, minutes); saveConfig(); scheduleNext(System.currentTimeMillis()); }
    public static void setTargetAverageBalance(long amount) { config.targetAverageBalance = Math.max(1, amount); saveConfig(); }
    /**
     * Clamped to 0.1 to 100: 250 becomes 100 and 0 becomes 0.1.
     */
    public static void setMaxChangePercent(double percent) { config.maxPriceChangePercentPerCycle = Math.max(0.1, Math.min(100.0, percent)); saveConfig(); }
    /**
     * Freezing both lists the item and marks its rule non-dynamic, creating the rule if it is
     * absent; unfreeze reverses both.
     */
    public static void freeze(String itemId) { config.frozenItems.add(itemId); EconomyBotConfig.ItemRule rule = config.itemRules.computeIfAbsent(itemId, id -> new EconomyBotConfig.ItemRule()); rule.dynamic = false; saveConfig(); }
    public static void unfreeze(String itemId) { config.frozenItems.remove(itemId); EconomyBotConfig.ItemRule rule = config.itemRules.computeIfAbsent(itemId, id -> new EconomyBotConfig.ItemRule()); rule.dynamic = true; saveConfig(); }

    public static long nextUpdateMillis() { return nextUpdateMillis; }
    public static EconomySnapshot lastSnapshot() { return lastSnapshot; }
    public static List<EconomySnapshot> recentHistory(int limit) { return PriceHistoryStorage.recent(limit); }

    /**
     * The long literal makes the product long, so 15 minutes gives 900,000 ms with no int overflow
     * for large intervals.
     */
    private static void scheduleNext(long now) { nextUpdateMillis = now + config.updateIntervalMinutes * 60_000L; }
    /**
     * Reports the single largest absolute change, keeping the first on ties, and "none" when every
     * delta is zero or there are no changes.
     */
    private static void log(EconomySnapshot snapshot) {
        if (!config.logEveryUpdate || snapshot == null) return;
        String largest = "none";
        long largestDelta = 0L;
        for (PriceChangeResult change : snapshot.changes) {
            long delta = Math.abs(change.newPrice - change.oldPrice);
            if (delta > largestDelta) { largestDelta = delta; largest = change.itemId + " " + change.oldPrice + " -> " + change.newPrice; }
        }
        SimpleEco.LOGGER.info("Economy update completed. Total money: {}, average: {}, median: {}, inflation {}, changed prices {}, largest change {}, next update in {}m", snapshot.totalMoney, snapshot.averageBalance, snapshot.medianBalance, snapshot.inflationLevel, snapshot.changedPrices, largest, config.updateIntervalMinutes);
    }

    public static void sendStatus(Player player) {
        EconomySnapshot snapshot = analyzeCurrent();
        // Whole minutes rounded down and clamped at 0 once overdue: 90 seconds left shows 1m, and
        // 59 seconds shows 0m.
        long minutes = Math.max(0L, (nextUpdateMillis - System.currentTimeMillis()) / 60_000L);
        player.sendMessage(SimpleEco.prefix("Bot: " + (config.enabled ? "§aON" : "§cOFF") + " §7next update in §e" + minutes + "m"));
        player.sendMessage(SimpleEco.prefix("Total money: §a" + TooltipPriceFormatter.money(snapshot.totalMoney, PriceTooltipManager.config()) + " §7avg §e" + TooltipPriceFormatter.money(snapshot.averageBalance, PriceTooltipManager.config()) + " §7median §e" + TooltipPriceFormatter.money(snapshot.medianBalance, PriceTooltipManager.config())));
        player.sendMessage(SimpleEco.prefix("Target average: §e" + TooltipPriceFormatter.money(config.targetAverageBalance, PriceTooltipManager.config()) + " §7inflation §e" + snapshot.inflationLevel + " §7max change §e" + config.maxPriceChangePercentPerCycle + "%"));
    }

}
