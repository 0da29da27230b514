/*
 * Holds every persisted economy value as public fields that callers change directly: per-player
 * maps keyed by UUID string, server flags, team, shop, auction and currency records, and several
 * scalar figures. fixNulls makes each collection non-null and clamps the two counters, and both
 * balance methods call it first so they can read balances without checks. transferBalance and
 * getOrCreateBalance both treat a missing wallet as startingMoney, but only getOrCreateBalance
 * writes that default into the map.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Root of economy.json. Maps are keyed by the player's UUID string unless noted. Field
 * initialisers give the defaults for missing keys; fixNulls repairs explicit JSON nulls.
 */
public class EconomyData {
    /**
     * Wallet amounts; both methods below read an absent key as the caller's startingMoney, not as
     * zero.
     */
    public Map<String, Long> balances = new HashMap<>();
    public Map<String, Long> bankBalances = new HashMap<>();
    public Map<String, Long> totalEarned = new HashMap<>();
    public Map<String, Long> totalSpent = new HashMap<>();
    public Map<String, Long> todayEarned = new HashMap<>();
    public Map<String, Long> weeklyEarned = new HashMap<>();
    public Map<String, Long> itemsSold = new HashMap<>();
    public Map<String, Long> moneySent = new HashMap<>();
    public Map<String, Long> moneyReceived = new HashMap<>();
    public Map<String, Long> lastSaleValue = new HashMap<>();
    public Map<String, String> lastSaleItem = new HashMap<>();
    /** uuid → last known name. */
    public Map<String, String> playerNames = new HashMap<>();
    /** Epoch milliseconds. */
    public Map<String, Long> firstSeen = new HashMap<>();
    public Map<String, Long> lastSeen = new HashMap<>();
    public Set<String> systemAccounts = new HashSet<>();
    /** Newest first. */
    public List<String> recentTransactions = new ArrayList<>();
    public List<String> adminActions = new ArrayList<>();
    /**
     * Plain strings with no default; fixNulls leaves them null when the key is absent.
     */
    public String todayKey;
    public String weekKey;
    public boolean sellingEnabled = true;
    public boolean shopEnabled = true;
    public Map<String, Boolean> hudEnabled = new HashMap<>();
    public Map<String, String> currentJobs = new HashMap<>();
    public Map<String, Long> jobXp = new HashMap<>();
    public Map<String, Long> dailyStreak = new HashMap<>();
    /** Epoch day of the last claim. */
    public Map<String, Long> lastDailyClaim = new HashMap<>();
    public Map<String, Long> ordersCompleted = new HashMap<>();
    public Map<String, Long> auctionsCompleted = new HashMap<>();
    /** uuid → slot "1".."3" → home. */
    public Map<String, Map<String, HomePosition>> multiHomes = new HashMap<>();
    /** Legacy slot-1 homes. */
    public Map<String, HomePosition> homes = new HashMap<>();
    public TeleportConfig teleport = new TeleportConfig();
    /** uuid → friend uuid. */
    public Map<String, String> privateChatTargets = new HashMap<>();
    public Map<String, Boolean> teamChatMode = new HashMap<>();
    /** uuid → team id. */
    public Map<String, String> playerTeams = new HashMap<>();
    public Map<String, TeamData> teams = new HashMap<>();
    /**
     * fixNulls raises anything below 1 to 1, so 0 or -4 becomes 1; no upper bound is applied.
     */
    public int maxTeamMembers = 5;
    public Map<String, CustomShop> customShops = new HashMap<>();
    public int nextCustomShopId = 1;
    public List<Auction> auctions = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public Map<String, CurrencyDefinition> currencies = new HashMap<>();
    public Map<String, FriendProfile> friendProfiles = new HashMap<>();
    /** currency id → uuid → amount. */
    public Map<String, Map<String, Long>> currencyBalances = new HashMap<>();
    /**
     * Starts false, so a file without the key reads as not migrated.
     */
    public boolean smartBalanceMigrated = false;
    /** -1 means not seeded yet. */
    public long smoothedMedianBalance = -1L;
    public long smoothedAverageBalance = -1L;
    public long lastAutoPriceAdjustmentMillis;
    public long lastAutoPriceAverageBalance;
    public int lastAutoPricePlayerCount;

    /** Cheap and idempotent; runs every tick. */
    public void fixNulls() {
        // Each collection is replaced only when null; its contents, including null entries inside,
        // are left as they are except where a removeIf follows.
        if (balances == null) balances = new HashMap<>();
        if (bankBalances == null) bankBalances = new HashMap<>();
        if (totalEarned == null) totalEarned = new HashMap<>();
        if (totalSpent == null) totalSpent = new HashMap<>();
        if (todayEarned == null) todayEarned = new HashMap<>();
        if (weeklyEarned == null) weeklyEarned = new HashMap<>();
        if (itemsSold == null) itemsSold = new HashMap<>();
        if (moneySent == null) moneySent = new HashMap<>();
        if (moneyReceived == null) moneyReceived = new HashMap<>();
        if (lastSaleValue == null) lastSaleValue = new HashMap<>();
        if (lastSaleItem == null) lastSaleItem = new HashMap<>();
        if (playerNames == null) playerNames = new HashMap<>();
        if (firstSeen == null) firstSeen = new HashMap<>();
        if (lastSeen == null) lastSeen = new HashMap<>();
        if (systemAccounts == null) systemAccounts = new HashSet<>();
        if (recentTransactions == null) recentTransactions = new ArrayList<>();
        if (adminActions == null) adminActions = new ArrayList<>();
        if (hudEnabled == null) hudEnabled = new HashMap<>();
        if (currentJobs == null) currentJobs = new HashMap<>();
        if (jobXp == null) jobXp = new HashMap<>();
        if (dailyStreak == null) dailyStreak = new HashMap<>();
        if (lastDailyClaim == null) lastDailyClaim = new HashMap<>();
        if (ordersCompleted == null) ordersCompleted = new HashMap<>();
        if (auctionsCompleted == null) auctionsCompleted = new HashMap<>();
        if (multiHomes == null) multiHomes = new HashMap<>();
        // Drops players whose slot map is null; null homes inside a slot map, and in homes below,
        // are kept.
        multiHomes.values().removeIf(Objects::isNull);
        if (homes == null) homes = new HashMap<>();
        if (teleport == null) teleport = new TeleportConfig();
        if (privateChatTargets == null) privateChatTargets = new HashMap<>();
        if (teamChatMode == null) teamChatMode = new HashMap<>();
        if (playerTeams == null) playerTeams = new HashMap<>();
        if (teams == null) teams = new HashMap<>();
        // Null team values are skipped, not removed, so code iterating teams.values() must still
        // expect null, as teamTop in FeatureCommands does.
        for (TeamData team : teams.values()) if (team != null) team.fix();
        maxTeamMembers = Math.max(1, maxTeamMembers);
        if (customShops == null) customShops = new HashMap<>();
        // As with teams, null shops stay in the map; each non-null shop drops its item-less
        // listings in fix.
        for (CustomShop shop : customShops.values()) if (shop != null) shop.fix();
        nextCustomShopId = Math.max(1, nextCustomShopId);
        if (auctions == null) auctions = new ArrayList<>();
        // The lists and the currency, friend and currency-balance maps lose null entries outright,
        // so their readers need no null checks on elements.
        auctions.removeIf(Objects::isNull);
        if (orders == null) orders = new ArrayList<>();
        orders.removeIf(Objects::isNull);
        if (currencies == null) currencies = new HashMap<>();
        currencies.values().removeIf(Objects::isNull);
        if (friendProfiles == null) friendProfiles = new HashMap<>();
        friendProfiles.values().removeIf(Objects::isNull);
        if (currencyBalances == null) currencyBalances = new HashMap<>();
        // Inner balance maps are not scanned, so a null amount inside one survives.
        currencyBalances.values().removeIf(Objects::isNull);
    }

    /**
     * A missing account reads as startingMoney. Refuses and changes nothing when the sender has
     * less than amount; the receiver saturates at Long.MAX_VALUE.
     */
    public boolean transferBalance(UUID from, UUID to, long amount, long startingMoney) {
        // Runs first so balances is non-null even when the loaded file stored it as null.
        fixNulls();
        long fromBalance = balances.getOrDefault(from.toString(), startingMoney);
        // Checked before any write, so a refusal leaves both wallets untouched; zero and negative
        // amounts are refused too.
        if (amount <= 0L || fromBalance < amount) return false;
        // Read before the sender is debited: with startingMoney 100 and neither key present,
        // sending 30 leaves the sender at 70 and the receiver at 130.
        long toBalance = balances.getOrDefault(to.toString(), startingMoney);
        balances.put(from.toString(), fromBalance - amount);
        // Saturates instead of overflowing: a receiver at Long.MAX_VALUE - 10 getting 30 ends at
        // Long.MAX_VALUE, while the sender is still debited 30.
        balances.put(to.toString(), toBalance > Long.MAX_VALUE - amount ? Long.MAX_VALUE : toBalance + amount);
        return true;
    }

    public long getOrCreateBalance(UUID id, long startingMoney) {
        fixNulls();
        // putIfAbsent also replaces a key mapped to null, so the following get returns a value;
        // unlike transferBalance, the default is written into the map.
        balances.putIfAbsent(id.toString(), startingMoney);
        return balances.get(id.toString());
    }
}
