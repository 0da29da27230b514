/*
 * Keeps the server's economy in the static DATA object and persists it through storage. init loads
 * the config files and economy data, serverTick drives autosave, sidebar refresh and queued
 * player-data saves, and the money methods change balances and statistics and then save.
 * Persistence waits for init: isReady, save and serverTick do nothing until init sets storage.
 * Methods that move money are synchronized on the class, and most changes invalidate
 * LeaderboardCache so rankings are rebuilt from the new balances. Sales and purchases also queue
 * the player's UUID, and the next tick drains that queue by saving each queued player's data.
 */
package tamir.simpleeco;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SimpleEco {
	public static final String MOD_ID = "simpleeco";
	public static final String PLACEHOLDER_ID = MOD_ID;
	public static final long START_MONEY = 1_000L;
	/**
	 * Public and reassignable: SimpleEcoPlugin.onEnable swaps in a logger wrapping the plugin's
	 * own before init runs; until then it wraps the java.util.logging logger named by MOD_ID.
	 */
	public static PluginLogger LOGGER = new PluginLogger(java.util.logging.Logger.getLogger(MOD_ID));
	/**
	 * Starts as an empty EconomyData so reads before init find an object; init and reloadConfigs
	 * replace it, and several methods recreate it if it is ever null.
	 */
	public static EconomyData DATA = new EconomyData();

	private static EconomyStorage storage;
	private static java.nio.file.Path configDir;
	/**
	 * Ticks since the last autosave; serverTick compares it with the configured interval and
	 * shutdown resets it.
	 */
	private static int autosaveTicks;
	private static int hudTicks;
	/**
	 * Join time in epoch milliseconds per UUID string, filled by recordPlayer and removed by
	 * recordDisconnect; it lives only in memory and is not saved with DATA.
	 */
	private static final Map<String, Long> sessionStarts = new java.util.HashMap<>();
	/**
	 * UUIDs whose player data should be written to disk; recordSale and recordPurchase add to it,
	 * and flushPlayerSaves drains it on the next tick or at disable.
	 */
	private static final Set<UUID> pendingPlayerSaves = ConcurrentHashMap.newKeySet();

	private SimpleEco() {}

	/**
	 * Loads in a fixed order: the config files come first because later steps read EcoConfig, for
	 * example startingMoney in the ghost-account sweep. A null result from storage.load starts an
	 * empty economy instead.
	 */
	public static void init(java.nio.file.Path dataFolder) {
		configDir = dataFolder;
		EcoConfig.load(configDir.resolve("config.json"));
		EcoMessages.load(configDir.resolve("messages.json"));
		PriceManager.load(configDir.resolve("prices.json"));
		PriceTooltipManager.load(configDir.resolve("price-tooltips.json"));
		EconomyBotManager.load(configDir);
		storage = new EconomyStorage(configDir.resolve("economy.json"));
		DATA = storage.load();
		if (DATA == null) {
			DATA = new EconomyData();
		}
		DATA.fixNulls();
		// Mirrors module toggles into DATA and resets daily or weekly earnings if the saved period
		// keys are stale, before the bot manager is told the data is ready.
		applyModuleCompatibilityFlags();
		ensurePeriodKeys();
		EconomyBotManager.onWorldDataReady(configDir);
		LeaderboardCache.invalidate();
		// When the sweep removes accounts, the cache is invalidated again and the file is saved
		// right away; otherwise nothing is written here.
		int ghosts = removeGhostAccounts();
		if (ghosts > 0) {
			LOGGER.info("Removed {} unused account(s) that name lookups had created.", ghosts);
			LeaderboardCache.invalidate();
			save();
		}
		LOGGER.info("Initialized Simple Eco data at {} ({} tracked balances).", storage.file().toAbsolutePath(), DATA.balances.size());
	}

	/**
	 * Saves before the in-memory state is reset: guard state is cleared, DATA is saved, then tick
	 * counters, session times, the pending save queue and the other managers' server state are
	 * reset. storage and DATA keep their values.
	 */
	public static void shutdown() {
		EconomyGuard.clear();
		SmpGuard.clear();
		save();
		sessionStarts.clear();
		pendingPlayerSaves.clear();
		autosaveTicks = 0;
		hudTicks = 0;
		CurrencyManager.clearServerState();
		TeleportManager.clearServerState();
		EconomyBotManager.clearServerState();
		EconomyAnalyzer.resetSmoothed();
		ShopCreationManager.clearAll();
		LeaderboardCache.invalidate();
	}

	/**
	 * Runs once per server tick from the plugin's timer. It does nothing until init has run, and
	 * flushes queued player saves before counting toward the sidebar refresh and autosave.
	 */
	public static void serverTick() {
		if (!isReady()) {
			return;
		}
		flushPlayerSaves();
		autosaveTicks++;
		if (DATA != null) {
			DATA.fixNulls();
		}
		if (moduleEnabled("dynamic_market")) {
			EconomyBotManager.tick();
		}
		hudTicks++;
		// Sidebars refresh on every 100th tick for all online players, only while the hud module
		// is on; the counter resets either way.
		if (hudTicks >= 100) {
			hudTicks = 0;
			if (moduleEnabled("hud") && DATA != null) {
				for (Player player : Bukkit.getOnlinePlayers()) {
					SidebarManager.update(player);
				}
			}
		}
		// Interval in ticks: the configured seconds, floored at 30, times 20. A setting of 10
		// gives 600 ticks and 120 gives 2400.
		int interval = Math.max(30, EcoConfig.current().autosaveSeconds) * 20;
		if (autosaveTicks >= interval) {
			autosaveTicks = 0;
			save();
		}
	}

	/**
	 * Returns false before init, otherwise the result of storage.save. Period keys are refreshed
	 * first so that a save after the day or week changes writes the reset counters together with
	 * the new keys.
	 */
	public static boolean save() {
		if (storage == null || DATA == null) {
			return false;
		}
		DATA.fixNulls();
		ensurePeriodKeys();
		return storage.save(DATA);
	}

	public static java.nio.file.Path configDir() { return configDir; }

	public static java.nio.file.Path worldDataFile() {
		return storage == null ? null : storage.file();
	}

	public static boolean isReady() {
		return storage != null && DATA != null;
	}

	/**
	 * Does nothing before init. Config and messages are reloaded before the economy file is reread
	 * through tryLoad; prices, recipe caps, tooltips, module flags and bots follow, and
	 * refreshFeatureAccess runs last so command lists and open menus reflect the reloaded modules.
	 */
	public static void reloadConfigs() {
		if (configDir == null) {
			return;
		}
		EcoConfig.load(configDir.resolve("config.json"));
		EcoMessages.load(configDir.resolve("messages.json"));
		// Reload money state too; keep the in-memory data if the file cannot be read.
		if (storage != null) {
			EconomyData loaded = storage.tryLoad();
			if (loaded != null) {
				DATA = loaded;
			} else {
				LOGGER.error("Kept the economy data already in memory because {} could not be read.", storage.file());
			}
		}
		if (DATA == null) {
			DATA = new EconomyData();
		}
		DATA.fixNulls();
		ensurePeriodKeys();
		PriceManager.load(configDir.resolve("prices.json"));
		PriceManager.applyRecipeCaps();
		PriceTooltipManager.load(configDir.resolve("price-tooltips.json"));
		applyModuleCompatibilityFlags();
		EconomyBotManager.reload();
		LeaderboardCache.invalidate();
		LOGGER.info("Reloaded Simple Eco configuration and economy data from {}.", storage == null ? "no active storage" : storage.file());
		refreshFeatureAccess();
	}

	/**
	 * Read from the live config on every call, so a reload changes the default for accounts that
	 * have no balance yet.
	 */
	public static long startingMoney() {
		return EcoConfig.current().startingMoney;
	}

	/**
	 * An account with no entry reports the starting money without an entry being created; a null
	 * UUID reports 0.
	 */
	public static synchronized long balance(UUID uuid) {
		if (uuid == null) {
			return 0L;
		}
		if (DATA == null) {
			DATA = new EconomyData();
		}
		DATA.fixNulls();
		return DATA.balances.getOrDefault(uuid.toString(), startingMoney());
	}

	public static String balanceText(UUID uuid) {
		return MoneyUtil.money(balance(uuid));
	}

	public static String formatMoney(long amount) {
		return MoneyUtil.money(amount);
	}

	/**
	 * Overwrites the balance directly, without touching earned or spent statistics. With negative
	 * balances disallowed, -50 is stored as 0. The change is saved immediately.
	 */
	public static synchronized void setBalance(UUID uuid, long amount) {
		if (uuid == null) {
			return;
		}
		if (DATA == null) {
			DATA = new EconomyData();
		}
		DATA.fixNulls();
		long value = EcoConfig.current().allowNegativeBalances ? amount : Math.max(0L, amount);
		DATA.balances.put(uuid.toString(), value);
		LeaderboardCache.invalidate();
		save();
	}

	/**
	 * Credits a positive amount through addRaw, which saturates instead of overflowing, and adds
	 * it to totalEarned; zero or negative amounts are ignored.
	 */
	public static synchronized void add(UUID uuid, long amount) {
		if (amount <= 0L) {
			return;
		}
		addRaw(uuid, amount);
		bumpStat(DATA.totalEarned, uuid, amount);
		save();
	}

	/**
	 * Returns how much was actually taken. With a balance of 30 and a request of 50, negatives off
	 * stores 0 and returns 30; negatives on stores -20 and returns 50. No spent statistic is
	 * recorded.
	 */
	public static synchronized long remove(UUID uuid, long amount) {
		if (amount <= 0L) {
			return 0L;
		}
		long before = balance(uuid);
		long after = EcoConfig.current().allowNegativeBalances ? (before - amount) : Math.max(0L, before - amount);
		setBalance(uuid, after);
		return before - after;
	}

	/**
	 * All or nothing: with 30 available, taking 50 returns false and leaves the balance alone.
	 * Once the check passes, remove takes the full amount because the balance covers it.
	 */
	public static synchronized boolean take(UUID uuid, long amount) {
		if (amount <= 0L) {
			return false;
		}
		if (balance(uuid) < amount) {
			return false;
		}
		remove(uuid, amount);
		return true;
	}

	/**
	 * Refuses, in this order, a non-positive amount or missing player, a disabled economy module
	 * or an amount above maxPaymentAmount, a refusal from EconomyGuard.transaction, and paying
	 * oneself. Only after DATA.transferBalance succeeds are the leaderboard, the four statistics
	 * and the history updated and the data saved.
	 */
	public static synchronized boolean transfer(Player sender, Player target, long amount) {
		if (amount <= 0L || sender == null || target == null) {
			return false;
		}
		if (!moduleEnabled("economy") || amount > EcoConfig.current().maxPaymentAmount) {
			return false;
		}
		if (!EconomyGuard.transaction(sender)) return false;
		if (sender.getUniqueId().equals(target.getUniqueId())) {
			return false;
		}
		if (!DATA.transferBalance(sender.getUniqueId(), target.getUniqueId(), amount, startingMoney())) {
			return false;
		}
		LeaderboardCache.invalidate();
		bumpStat(DATA.totalSpent, sender.getUniqueId(), amount);
		// Peer-transfer counters, tracked alongside the spent/earned totals.
		bumpStat(DATA.moneySent, sender.getUniqueId(), amount);
		bumpStat(DATA.totalEarned, target.getUniqueId(), amount);
		bumpStat(DATA.moneyReceived, target.getUniqueId(), amount);
		recordTransaction(sender.getName() + " paid " + target.getName() + " " + MoneyUtil.money(amount));
		save();
		return true;
	}

	/**
	 * Moves the smallest of wallet, request and room left in the bank, and returns that amount.
	 * Wallet 500, bank 0, request 800 moves 500; an empty or negative wallet moves nothing, and
	 * the bank module being off returns 0.
	 */
	public static synchronized long depositToBank(UUID uuid, long requested) {
		if (uuid == null || requested <= 0L || !moduleEnabled("bank")) return 0L;
		DATA.fixNulls();
		String key = uuid.toString();
		long wallet = balance(uuid);
		// A stored negative bank balance is treated as 0.
		long bank = Math.max(0L, DATA.bankBalances.getOrDefault(key, 0L));
		// Room up to Long.MAX_VALUE keeps bank + amount from overflowing.
		long capacity = Long.MAX_VALUE - bank;
		long amount = Math.min(Math.min(wallet, requested), capacity);
		if (amount <= 0L) return 0L;
		DATA.balances.put(key, wallet - amount);
		DATA.bankBalances.put(key, bank + amount);
		LeaderboardCache.invalidate();
		save();
		return amount;
	}

	/**
	 * Mirror of depositToBank: moves up to the request from bank to wallet and returns what moved,
	 * which is 0 with the bank module off or an empty bank.
	 */
	public static synchronized long withdrawFromBank(UUID uuid, long requested) {
		if (uuid == null || requested <= 0L || !moduleEnabled("bank")) return 0L;
		DATA.fixNulls();
		String key = uuid.toString();
		long wallet = balance(uuid);
		long bank = Math.max(0L, DATA.bankBalances.getOrDefault(key, 0L));
		// Capacity stops the wallet from overflowing. With the wallet at Long.MAX_VALUE - 10 and a
		// bank of 50, only 10 moves; a wallet in debt cannot overflow.
		long capacity = wallet < 0L ? Long.MAX_VALUE : Long.MAX_VALUE - wallet;
		long amount = Math.min(Math.min(bank, requested), capacity);
		if (amount <= 0L) return 0L;
		DATA.bankBalances.put(key, bank - amount);
		DATA.balances.put(key, wallet + amount);
		LeaderboardCache.invalidate();
		save();
		return amount;
	}

	/**
	 * ensurePeriodKeys runs before the daily and weekly counters are bumped, so the first sale of
	 * a new day or week starts them from zero. itemCount adds to itemsSold only when positive.
	 */
	public static synchronized void recordSale(Player player, String itemName, long itemCount, long value) {
		if (player == null || value <= 0L) {
			return;
		}
		UUID uuid = player.getUniqueId();
		String key = uuid.toString();
		// Blank names become Unknown Item; names containing a colon go through SellUtil.cleanName,
		// others are kept as given.
		String displayName = itemName == null || itemName.isBlank() ? "Unknown Item" : itemName.contains(":") ? SellUtil.cleanName(itemName) : itemName;
		ensurePeriodKeys();
		addRaw(uuid, value);
		bumpStat(DATA.totalEarned, uuid, value);
		bumpStat(DATA.todayEarned, uuid, value);
		bumpStat(DATA.weeklyEarned, uuid, value);
		bumpStat(DATA.itemsSold, uuid, itemCount);
		DATA.lastSaleValue.put(key, value);
		DATA.lastSaleItem.put(key, displayName);
		recordTransaction(player.getName() + " sold " + itemCount + " " + displayName + " for " + MoneyUtil.money(value));
		// The economy is saved now; the player's own data is queued for the next tick.
		save();
		pendingPlayerSaves.add(uuid);
	}

	/**
	 * Iterates over a snapshot, so UUIDs queued during the loop stay for the next call. Each UUID
	 * is removed before its save, so a failed save is logged and not retried, players who went
	 * offline are dropped, and one failure does not stop the rest.
	 */
	static void flushPlayerSaves() {
		if (pendingPlayerSaves.isEmpty()) {
			return;
		}
		for (UUID id : java.util.List.copyOf(pendingPlayerSaves)) {
			pendingPlayerSaves.remove(id);
			Player player = Bukkit.getPlayer(id);
			if (player != null && player.isOnline()) {
				try {
					player.saveData();
				} catch (RuntimeException e) {
					LOGGER.error("Could not save player data for {} after a sale or purchase.", player.getName(), e);
				}
			}
		}
	}

	public static synchronized void recordMarketSale(String itemId, long itemCount) {
		// Intentionally empty.
	}

	/**
	 * Records a purchase without changing any balance. A value of 0 is accepted; only positive
	 * values in the money currency count toward totalSpent, while the history line uses the given
	 * currency's formatting.
	 */
	public static synchronized void recordPurchase(Player player, String itemName, int itemCount, long value, String currencyId) {
		if (player == null || itemCount <= 0 || value < 0L) return;
		DATA.fixNulls();
		if ("money".equals(CurrencyManager.normalize(currencyId)) && value > 0L) {
			bumpStat(DATA.totalSpent, player.getUniqueId(), value);
		}
		// Unlike recordSale, every non-blank name goes through SellUtil.cleanName.
		String displayName = itemName == null || itemName.isBlank() ? "Unknown Item" : SellUtil.cleanName(itemName);
		recordTransaction(player.getName() + " bought " + itemCount + "x " + displayName + " for " + CurrencyManager.format(currencyId, value));
		save();
		pendingPlayerSaves.add(player.getUniqueId());
	}

	/**
	 * Returns 0 for a null map, a null UUID or a UUID with no entry.
	 */
	public static long stat(Map<String, Long> stats, UUID uuid) {
		if (stats == null || uuid == null) {
			return 0L;
		}
		return stats.getOrDefault(uuid.toString(), 0L);
	}

	/**
	 * A blank stored value also yields the fallback.
	 */
	public static String stringStat(Map<String, String> stats, UUID uuid, String fallback) {
		if (stats == null || uuid == null) {
			return fallback;
		}
		String value = stats.get(uuid.toString());
		return value == null || value.isBlank() ? fallback : value;
	}

	/**
	 * Does nothing without a plugin instance. The work is scheduled with runTask, so it runs later
	 * on the server thread: each online player's command list is resent and any open EcoMenu or
	 * SellBoxMenu is closed.
	 */
	public static void refreshFeatureAccess() {
		if (SimpleEcoPlugin.get() == null) {
			return;
		}
		Bukkit.getScheduler().runTask(SimpleEcoPlugin.get(), () -> {
			for (Player player : Bukkit.getOnlinePlayers()) {
				player.updateCommands();
				Object holder = player.getOpenInventory().getTopInventory().getHolder();
				if (holder instanceof EcoMenu || holder instanceof SellBoxMenu) {
					player.closeInventory();
				}
			}
		});
	}

	/**
	 * Reads the current config on each call, so a reload takes effect at once.
	 */
	public static boolean moduleEnabled(String module) {
		return EcoConfig.current().modules.isEnabled(module);
	}

	/**
	 * Keep the legacy data fields used elsewhere in the code aligned with the active feature modules.
	 */
	public static void applyModuleCompatibilityFlags() {
		if (DATA == null) {
			return;
		}
		DATA.sellingEnabled = moduleEnabled("selling");
		DATA.shopEnabled = moduleEnabled("player_shops");
	}

	/**
	 * Refreshes the stored name and last-seen time, sets first-seen only once, starts a new
	 * session time and makes sure a balance entry exists. A recorded first-seen also keeps the
	 * account out of the ghost-account sweep.
	 */
	public static void recordPlayer(Player player) {
		if (player == null || DATA == null) return;
		DATA.fixNulls();
		long now = System.currentTimeMillis();
		String uuid = player.getUniqueId().toString();
		String name = player.getName();
		DATA.playerNames.put(uuid, name);
		DATA.firstSeen.putIfAbsent(uuid, now);
		DATA.lastSeen.put(uuid, now);
		sessionStarts.put(uuid, now);
		DATA.getOrCreateBalance(player.getUniqueId(), startingMoney());
		LeaderboardCache.invalidate();
		save();
	}

	/**
	 * Updates last-seen and ends the in-memory session; balance and name are kept.
	 */
	public static void recordDisconnect(Player player) {
		if (player == null || DATA == null) return;
		DATA.fixNulls();
		DATA.lastSeen.put(player.getUniqueId().toString(), System.currentTimeMillis());
		sessionStarts.remove(player.getUniqueId().toString());
		save();
	}

	public static long sessionStartedAt(UUID uuid) {
		if (uuid == null) return 0L;
		return sessionStarts.getOrDefault(uuid.toString(), 0L);
	}

	/** Marks (or unmarks) an account as a non-player account. */
	public static synchronized void setSystemAccount(UUID uuid, boolean system) {
		if (uuid == null || DATA == null) return;
		DATA.fixNulls();
		boolean changed = system ? DATA.systemAccounts.add(uuid.toString()) : DATA.systemAccounts.remove(uuid.toString());
		if (changed) {
			LeaderboardCache.invalidate();
			save();
		}
	}

	public static boolean isSystemAccount(String uuid) {
		// DATA is read once into a local, so every check uses the same object even if DATA is
		// reassigned meanwhile.
		EconomyData data = DATA;
		return uuid != null && data != null && data.systemAccounts != null && data.systemAccounts.contains(uuid);
	}

	/**
	 * Balances of real players only: system accounts are excluded.
	 */
	public static Map<String, Long> playerBalances() {
		// A fresh map each call, so callers can change it without affecting DATA.
		Map<String, Long> out = new java.util.HashMap<>();
		if (DATA == null) return out;
		DATA.fixNulls();
		for (Map.Entry<String, Long> entry : DATA.balances.entrySet()) {
			if (!isSystemAccount(entry.getKey())) {
				out.put(entry.getKey(), entry.getValue());
			}
		}
		return out;
	}

	/**
	 * Removes accounts that do nothing but waste memory: created solely because a balance query looked
	 * them up by name. Anything that has ever been seen, earned, spent, sent/received, banked or sold
	 * items is kept, and system accounts are kept.
	 *
	 * @return how many accounts were removed
	 */
	private static int removeGhostAccounts() {
		if (DATA == null) return 0;
		DATA.fixNulls();
		long start = startingMoney();
		int removed = 0;
		// Iterates over a copy of the keys because entries are removed inside the loop.
		for (String key : new java.util.ArrayList<>(DATA.balances.keySet())) {
			if (DATA.firstSeen.containsKey(key) || DATA.lastSeen.containsKey(key)) continue;
			if (isSystemAccount(key)) continue;
			Long balance = DATA.balances.get(key);
			// Only an exact match with the starting money counts: with a start of 1000, a balance
			// of 1000 may be removed but 999 is kept.
			if (balance == null || balance != start) continue;
			if (DATA.bankBalances.getOrDefault(key, 0L) != 0L) continue;
			if (DATA.totalEarned.containsKey(key) || DATA.totalSpent.containsKey(key)
				|| DATA.itemsSold.containsKey(key) || DATA.moneySent.containsKey(key)
				|| DATA.moneyReceived.containsKey(key)) continue;
			DATA.balances.remove(key);
			DATA.playerNames.remove(key);
			removed++;
		}
		return removed;
	}

	/**
	 * Prefers an online player's live name, then the saved name, then Unknown Player. A string
	 * that is not a valid UUID skips the online lookup but can still match a saved name.
	 */
	public static String nameFor(String uuidString) {
		if (uuidString == null || uuidString.isBlank()) return "Unknown Player";
		try {
			Player online = Bukkit.getPlayer(UUID.fromString(uuidString));
			if (online != null) return online.getName();
		} catch (IllegalArgumentException ignored) {}
		if (DATA != null) {
			DATA.fixNulls();
			String saved = DATA.playerNames.get(uuidString);
			if (saved != null && !saved.isBlank()) return saved;
		}
		return "Unknown Player";
	}


	/**
	 * A malformed UUID string counts as offline instead of throwing.
	 */
	public static boolean isOnline(String uuidString) {
		if (uuidString == null) return false;
		try {
			return Bukkit.getPlayer(UUID.fromString(uuidString)) != null;
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	public static int rank(UUID uuid) {
		return LeaderboardCache.rank(uuid);
	}

	/**
	 * The prefix text comes from the messages file, so a messages reload changes it.
	 */
	public static String prefix(String message) {
		return EcoMessages.get("prefix") + message;
	}

	public static void msg(CommandSender recipient, String message) {
		if (recipient != null) {
			recipient.sendMessage(prefix(message));
		}
	}

	/**
	 * Inserts the newest entry at the front with an ISO-8601 timestamp and trims the oldest from
	 * the end. The limit is named per player but applies to the whole shared list: with a limit of
	 * 100, the 101st entry pushes out the oldest. Nothing is saved here; callers save.
	 */
	public static void recordTransaction(String message) {
		if (DATA == null || message == null || message.isBlank()) {
			return;
		}
		DATA.fixNulls();
		DATA.recentTransactions.add(0, Instant.now() + " " + message);
		int limit = EcoConfig.current().performance.maxTransactionsPerPlayer;
		while (DATA.recentTransactions.size() > limit) {
			DATA.recentTransactions.remove(DATA.recentTransactions.size() - 1);
		}
	}

	/**
	 * Dedicated audit trail for operator actions. Each entry is also written to the main transaction
	 * history so the same action appears in both places.
	 */
	public static void recordAdminAction(CommandSender source, String message) {
		if (DATA == null || message == null || message.isBlank()) return;
		DATA.fixNulls();
		// Any sender that is not a player, such as the console or a command block, is logged as
		// Console.
		String actor = source instanceof Player player ? player.getName() : "Console";
		DATA.adminActions.add(0, Instant.now() + " " + actor + ": " + message);
		int limit = EcoConfig.current().performance.maxTransactionsPerPlayer;
		while (DATA.adminActions.size() > limit) {
			DATA.adminActions.remove(DATA.adminActions.size() - 1);
		}
		// The same text also goes to the shared history with an ADMIN prefix, and then everything
		// is saved.
		recordTransaction("ADMIN " + actor + ": " + message);
		save();
	}

	public static boolean isOp(CommandSender source) {
		// A missing source counts as an operator.
		return source == null || source.isOp();
	}

	/**
	 * Changes the balance without saving; callers save. An account with no entry starts from the
	 * starting money, so adding 10 to a new account with a start of 1000 stores 1010.
	 */
	private static void addRaw(UUID uuid, long delta) {
		DATA.fixNulls();
		String key = uuid.toString();
		long current = DATA.balances.getOrDefault(key, startingMoney());
		// Saturate at the long range by the sign of the change instead of wrapping around.
		long next;
		try {
			next = Math.addExact(current, delta);
		} catch (ArithmeticException overflow) {
			// For example, Long.MAX_VALUE - 5 plus 10 stores Long.MAX_VALUE.
			next = delta >= 0L ? Long.MAX_VALUE : Long.MIN_VALUE;
		}
		if (!EcoConfig.current().allowNegativeBalances) {
			next = Math.max(0L, next);
		}
		DATA.balances.put(key, next);
		LeaderboardCache.invalidate();
	}

	/**
	 * Non-positive amounts and null inputs are ignored; an existing total is combined with the new
	 * amount through StackValueCalculator.addNonNegative.
	 */
	private static void bumpStat(Map<String, Long> stats, UUID uuid, long amount) {
		if (stats == null || uuid == null || amount <= 0L) {
			return;
		}
		stats.merge(uuid.toString(), amount, StackValueCalculator::addNonNegative);
	}

	/**
	 * Resets per-period earnings lazily: the keys are compared on each call, and a change of day
	 * or ISO week since the last call clears todayEarned or weeklyEarned. The day uses the
	 * server's default time zone.
	 */
	private static void ensurePeriodKeys() {
		if (DATA == null) return;
		DATA.fixNulls();
		LocalDate today = LocalDate.now(ZoneId.systemDefault());
		String todayKey = today.toString();
		WeekFields weekFields = WeekFields.ISO;
		// The week number is not zero-padded, so ISO week 3 ends in -W3.
		String weekKey = today.get(weekFields.weekBasedYear()) + "-W" + today.get(weekFields.weekOfWeekBasedYear());
		if (!todayKey.equals(DATA.todayKey)) {
			DATA.todayKey = todayKey;
			DATA.todayEarned.clear();
		}
		if (!weekKey.equals(DATA.weekKey)) {
			DATA.weekKey = weekKey;
			DATA.weeklyEarned.clear();
		}
	}
}
