/*
 * Holds the server-wide settings as one shared instance that Gson reads from and writes to a JSON
 * file. load records the path, parses the file and passes the result through fix, then saves it
 * back so the file shows normalized values and any newly added fields. A read or parse failure
 * backs up the file and falls back to defaults. current() hands out the shared instance, and
 * setModuleEnabled mutates it and rolls back if saving fails. peek and peekAntiXray read a single
 * section straight from disk without replacing the shared instance.
 */
package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Server-wide configuration. */
public class EcoConfig {
    /**
     * One pretty-printing Gson serves reading, peeking and saving. Built without serializeNulls,
     * it omits null fields from saved output.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Replaced as a whole instance; volatile so other threads see the latest one. */
    private static volatile EcoConfig current = fixed(new EcoConfig());
    /**
     * Stays null until load runs. While it is null, save returns false and writes nothing.
     */
    private static Path file;

    public long startingMoney = 1000;
    public String currencySymbol = "$";
    public String currencyName = "Coins";
    public boolean allowNegativeBalances = false;
    public long maxPaymentAmount = 1_000_000_000L;
    /**
     * These three legacy flags mirror modules.leaderboards, modules.placeholders and
     * modules.selling. fix copies a false flag into the module, and setModuleEnabled copies the
     * module value back out.
     */
    public boolean enableLeaderboard = true;
    public boolean enablePlaceholderApi = true;
    public boolean enableSellSystem = true;
    public boolean debugMode = false;
    /**
     * fix recomputes this on every load from performance.autosaveMinutes, so a value stored here
     * is replaced. For example, 5 minutes becomes 300 seconds.
     */
    public int autosaveSeconds = 300;
    /** Persistent module switches. Legacy flags are copied in and out for config compatibility. */
    public Modules modules = new Modules();
    public Performance performance = new Performance();
    public AntiCheat antiCheat = new AntiCheat();
    public AntiXray antiXray = new AntiXray();
    public UndergroundHider undergroundHider = new UndergroundHider();

    /**
     * Replaces current and immediately rewrites the file. Every path ends with a fixed instance
     * published and save attempted.
     */
    public static void load(Path configFile) {
        file = configFile;
        try {
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // Gson returns null for empty or whitespace-only content. That case skips the
                // early return and falls through to defaults.
                EcoConfig loaded = GSON.fromJson(json, EcoConfig.class);
                if (loaded != null) {
                    current = fixed(loaded);
                    // Saving right after a successful parse writes back clamped values and drops
                    // migrated legacy fields.
                    save();
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception lands here, malformed JSON included. The backup path returned is only
            // logged.
            Path backup = FileRecovery.backupCorrupt(file, "configuration");
            SimpleEco.LOGGER.error("Failed to load {}. Using defaults. Backup: {}", file, backup, e);
        }
        // Reached when the file is missing, when parsing produced null, or after a failure.
        current = fixed(new EcoConfig());
        save();
    }

    /**
     * Normalizes in place and returns the same instance, so neither the static initializer nor
     * load publishes an unfixed config.
     */
    private static EcoConfig fixed(EcoConfig config) {
        config.fix();
        return config;
    }

    /**
     * load swaps in a new instance, so a reference held across a reload keeps the old values.
     */
    public static EcoConfig current() {
        return current;
    }

    /** Reads only the anti-X-ray section of the given file without loading the full configuration. */
    static AntiXray peekAntiXray(Path configFile) {
        // A missing or unreadable section yields defaults. fix runs either way, so callers always
        // get clamped lists and ranges.
        AntiXray settings = peek(configFile, "antiXray", AntiXray.class);
        if (settings == null) settings = new AntiXray();
        settings.fix();
        return settings;
    }
    /**
     * Returns null when the path is null, the file is absent, the root is not an object, the key
     * is missing, or reading or parsing throws. None of these cases are logged.
     */
    static <T> T peek(Path configFile, String key, Class<T> type) {
        try {
            if (configFile == null || !Files.exists(configFile)) return null;
            JsonElement root = JsonParser.parseString(Files.readString(configFile, StandardCharsets.UTF_8));
            if (!root.isJsonObject() || !root.getAsJsonObject().has(key)) return null;
            return GSON.fromJson(root.getAsJsonObject().get(key), type);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Serializes whichever instance current holds at the moment of the call.
     */
    public static boolean save() {
        if (file == null) return false;
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits beside the target, for example config.json.tmp, so the move
            // below stays on the same filesystem.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(current), StandardCharsets.UTF_8);
            try {
                // An atomic replace means a reader never sees a half-written file. If the
                // filesystem rejects atomic moves with an IOException, a plain replace is tried.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            SimpleEco.LOGGER.error("Failed to save configuration to {}.", file, e);
            return false;
        }
    }

    /** Updates one module persistently, syncs the compatibility flags and rolls back if saving fails. */
    public static synchronized boolean setModuleEnabled(String module, boolean enabled) {
        // Uses configured rather than isEnabled so rollback restores a sell sub-module's own
        // switch. isEnabled would return that switch already combined with selling.
        boolean previous = current.modules.configured(module);
        boolean previousLeaderboard = current.enableLeaderboard;
        boolean previousPlaceholderApi = current.enablePlaceholderApi;
        boolean previousSellSystem = current.enableSellSystem;
        if (!current.modules.setEnabled(module, enabled)) return false;
        // Syncing the legacy flags is required. Otherwise, enabling leaderboards while
        // enableLeaderboard stayed false would be undone by fix on the next load.
        current.enableLeaderboard = current.modules.leaderboards;
        current.enablePlaceholderApi = current.modules.placeholders;
        current.enableSellSystem = current.modules.selling;
        if (save()) {
            SimpleEco.applyModuleCompatibilityFlags();
            SimpleEco.refreshFeatureAccess();
            return true;
        }
        // Saving failed, so the module switch and all three flags return to their earlier values
        // and the in-memory state matches the file again.
        current.modules.setEnabled(module, previous);
        current.enableLeaderboard = previousLeaderboard;
        current.enablePlaceholderApi = previousPlaceholderApi;
        current.enableSellSystem = previousSellSystem;
        SimpleEco.applyModuleCompatibilityFlags();
        return false;
    }

    /**
     * Order matters here. Nested sections are created before their own fix runs, the legacy flags
     * override module switches only after modules.fix, and autosave is derived last.
     */
    private void fix() {
        if (modules == null) modules = new Modules();
        if (performance == null) performance = new Performance();
        if (antiCheat == null) antiCheat = new AntiCheat();
        antiCheat.fix();
        if (antiXray == null) antiXray = new AntiXray();
        antiXray.fix();
        if (undergroundHider == null) undergroundHider = new UndergroundHider();
        undergroundHider.fix();
        if (startingMoney < 0) startingMoney = 0;
        if (currencySymbol == null || currencySymbol.isBlank()) currencySymbol = "$";
        if (currencyName == null || currencyName.isBlank()) currencyName = "Coins";
        if (maxPaymentAmount < 1) maxPaymentAmount = 1;
        if (autosaveSeconds < 30) autosaveSeconds = 30;
        modules.fix();
        performance.fix();
        // A false legacy flag wins over a true module switch. A true flag leaves the module switch
        // as configured.
        if (!enableLeaderboard) modules.leaderboards = false;
        if (!enablePlaceholderApi) modules.placeholders = false;
        if (!enableSellSystem) modules.selling = false;
        // performance.fix has already raised autosaveMinutes to at least 1, so the result is
        // normally at least 60. If the multiplication overflows to a negative int, the floor of 30
        // applies.
        autosaveSeconds = Math.max(30, performance.autosaveMinutes * 60);
    }

    /** Persistent module switches; sell sub-modules also require selling to be enabled. */
    public static class Modules {
        /**
         * Default on/off state for each module when the file omits it.
         */
        public boolean economy = true, selling = true;
        public boolean jobs = false, bank = true, teams = false;
        public boolean homes = true, teleport = true, leaderboards = true, placeholders = true;
        public boolean backups = true, hud = false;

        public void fix() {}

        /**
         * A null id is matched as an empty string and falls to default, giving false. The four
         * sell sub-modules also require selling. For example, selling=false with sellHand=true
         * makes sell_hand report false.
         */
        public boolean isEnabled(String module) {
            return switch (module == null ? "" : module) {
                case "economy" -> economy;
                case "selling" -> selling;
                case "sell_hand" -> selling && sellHand;
                case "sell_inventory" -> selling && sellInventory;
                case "sell_box" -> selling && sellBox;
                case "price_tools" -> selling && priceTools;
                case "dynamic_market" -> dynamicMarket;
                case "auction_house" -> auctionHouse;
                case "buy_orders" -> buyOrders;
                case "player_shops" -> playerShops;
                case "jobs" -> jobs;
                case "daily_rewards" -> dailyRewards;
                case "bank" -> bank;
                case "teams" -> teams;
                case "homes" -> homes;
                case "teleport" -> teleport;
                case "leaderboards" -> leaderboards;
                case "placeholders" -> placeholders;
                case "admin_panel" -> adminPanel;
                case "backups" -> backups;
                case "transaction_history" -> transactionHistory;
                case "economy_health" -> economyHealth;
                case "hud" -> hud;
                default -> false;
            };
        }

        /**
         * Returns the stored switch for the four sell sub-modules without the selling condition.
         * Every other id gives the same answer as isEnabled.
         */
        public boolean configured(String module) {
            return switch (module == null ? "" : module) {
                case "sell_hand" -> sellHand;
                case "sell_inventory" -> sellInventory;
                case "sell_box" -> sellBox;
                case "price_tools" -> priceTools;
                default -> isEnabled(module);
            };
        }

        /**
         * Accepts the same ids as isEnabled. Returns false, changing nothing, for an unknown or
         * null id.
         */
        public boolean setEnabled(String module, boolean enabled) {
            switch (module == null ? "" : module) {
                case "economy" -> economy = enabled;
                case "selling" -> selling = enabled;
                case "sell_hand" -> sellHand = enabled;
                case "sell_inventory" -> sellInventory = enabled;
                case "sell_box" -> sellBox = enabled;
                case "price_tools" -> priceTools = enabled;
                case "dynamic_market" -> dynamicMarket = enabled;
                case "auction_house" -> auctionHouse = enabled;
                case "buy_orders" -> buyOrders = enabled;
                case "player_shops" -> playerShops = enabled;
                case "jobs" -> jobs = enabled;
                case "daily_rewards" -> dailyRewards = enabled;
                case "bank" -> bank = enabled;
                case "teams" -> teams = enabled;
                case "homes" -> homes = enabled;
                case "teleport" -> teleport = enabled;
                case "leaderboards" -> leaderboards = enabled;
                case "placeholders" -> placeholders = enabled;
                case "admin_panel" -> adminPanel = enabled;
                case "backups" -> backups = enabled;
                case "transaction_history" -> transactionHistory = enabled;
                case "economy_health" -> economyHealth = enabled;
                case "hud" -> hud = enabled;
                default -> { return false; }
            }
            return true;
        }
        /**
         * The JSON keys are snake_case. Where an alternate is given, the camelCase spelling is
         * also accepted on read, but writes always use the snake_case name.
         */
        @SerializedName("sell_hand") public boolean sellHand = true;
        @SerializedName("sell_inventory") public boolean sellInventory = true;
        @SerializedName("sell_box") public boolean sellBox = true;
        @SerializedName("price_tools") public boolean priceTools = true;
        @SerializedName(value = "dynamic_market", alternate = "dynamicMarket") public boolean dynamicMarket = true;
        @SerializedName(value = "auction_house", alternate = "auctionHouse") public boolean auctionHouse = false;
        @SerializedName(value = "buy_orders", alternate = "buyOrders") public boolean buyOrders = false;
        @SerializedName(value = "player_shops", alternate = "playerShops") public boolean playerShops = true;
        @SerializedName(value = "daily_rewards", alternate = "dailyRewards") public boolean dailyRewards = true;
        @SerializedName(value = "admin_panel", alternate = "adminPanel") public boolean adminPanel = true;
        @SerializedName(value = "transaction_history", alternate = "transactionHistory") public boolean transactionHistory = true;
        @SerializedName(value = "economy_health", alternate = "economyHealth") public boolean economyHealth = true;
    }

    /** Per-check configuration backed by code-defined defaults and value metadata. */
    public static class AntiCheat {
        public boolean enabled = true;
        public int transactionsPerSecond = 8;
        public long maxSaleValue = 1_000_000_000L;
        public boolean blockCreativeSales = true;
        public boolean logBlockedActions = true;
        public double violationDecayPerMinute = 1.0D;
        public int alertCooldownSeconds = 3;
        public int maxPingMs = 500;
        public double minTps = 16.0D;
        public boolean exemptBedrock = true;
        public boolean testOnMe = false;
        public boolean staffAlerts = true;
        public boolean consoleAlerts = true;
        public boolean logFile = true;
        public String kickMessage = "Kicked by Simple Eco Guard ({check})";
        public String banCommand = "ban {player} Cheating detected by Simple Eco Guard ({check})";
        public String customCommand = "kick {player} Unfair advantage ({check})";
        /**
         * After fix, holds trimmed, de-duplicated entries, with valid UUIDs in canonical lowercase
         * form.
         */
        public List<String> exemptPlayers = new ArrayList<>();
        /** UUIDs of players who muted Guard alerts. */
        public List<String> alertsMuted = new ArrayList<>();
        /**
         * Keyed by GuardCheck id. fix rebuilds it in enum declaration order with one entry per
         * check.
         */
        public Map<String, CheckSettings> checks = new LinkedHashMap<>();

        // Legacy fields, migrated into checks and then nulled so they are not written back to disk.
        public Boolean movement, combat, antiEsp, setbacks;
        public Double maxBlocksPerSecond, espMaxDistance, espAlwaysVisibleDistance, reachTolerance;
        public Integer movementViolations, espHideDelayTicks, hoverSamples, attacksPerSecond;

        /**
         * Math.clamp bounds most numbers. Strings fall back to defaults, and the kick message also
         * falls back when it is blank.
         */
        void fix() {
            transactionsPerSecond = Math.clamp(transactionsPerSecond, 1, 100);
            maxSaleValue = Math.max(1L, maxSaleValue);
            // NaN or infinite values take the fallback. Finite values are bounded to the range.
            // For example, 50 becomes 20.
            violationDecayPerMinute = finite(violationDecayPerMinute, 1.0D, 0.0D, 20.0D);
            alertCooldownSeconds = Math.clamp(alertCooldownSeconds, 0, 60);
            maxPingMs = Math.clamp(maxPingMs, 0, 5000);
            minTps = finite(minTps, 16.0D, 0.0D, 20.0D);
            if (kickMessage == null || kickMessage.isBlank()) kickMessage = "Kicked by Simple Eco Guard ({check})";
            if (banCommand == null) banCommand = "";
            if (customCommand == null) customCommand = "";
            exemptPlayers = uuidList(exemptPlayers);
            alertsMuted = uuidList(alertsMuted);
            if (checks == null) checks = new LinkedHashMap<>();
            // Migration runs before the rebuild so that migrated values pass through
            // CheckSettings.fix and get clamped.
            migrateLegacySettings();
            // Entries for ids that no GuardCheck declares are dropped. Missing checks get default
            // settings.
            Map<String, CheckSettings> ordered = new LinkedHashMap<>();
            for (GuardCheck check : GuardCheck.values()) {
                CheckSettings settings = checks.get(check.id);
                if (settings == null) settings = new CheckSettings();
                settings.fix(check); ordered.put(check.id, settings);
            }
            checks = ordered;
        }

        /**
         * Creates default settings if the check is missing and stores them when the map exists, so
         * later lookups return the same object.
         */
        CheckSettings check(GuardCheck check) {
            CheckSettings settings = checks == null ? null : checks.get(check.id);
            if (settings == null) { settings = new CheckSettings(); settings.fix(check); if (checks != null) checks.put(check.id, settings); }
            return settings;
        }
        double value(GuardCheck check, String id) { return check(check).value(check, id); }

        private void migrateLegacySettings() {
            if (movement != null) { legacy(GuardCheck.SPEED).enabled = movement; legacy(GuardCheck.FLY).enabled = movement; }
            if (setbacks != null) { legacy(GuardCheck.SPEED).block = setbacks; legacy(GuardCheck.FLY).block = setbacks; }
            if (combat != null) { legacy(GuardCheck.REACH).enabled = combat; legacy(GuardCheck.WALLHIT).enabled = combat; }
            if (antiEsp != null) legacy(GuardCheck.ANTIESP).enabled = antiEsp;
            // Legacy numbers are copied unclamped. CheckSettings.fix bounds them afterwards.
            if (maxBlocksPerSecond != null) legacy(GuardCheck.SPEED).values.put("maxSpeed", maxBlocksPerSecond);
            if (movementViolations != null) legacy(GuardCheck.SPEED).values.put("samples", movementViolations.doubleValue());
            if (hoverSamples != null) legacy(GuardCheck.FLY).values.put("hoverSamples", hoverSamples.doubleValue());
            if (reachTolerance != null) legacy(GuardCheck.REACH).values.put("tolerance", reachTolerance);
            if (espAlwaysVisibleDistance != null) legacy(GuardCheck.ANTIESP).values.put("alwaysVisible", espAlwaysVisibleDistance);
            if (espMaxDistance != null) legacy(GuardCheck.ANTIESP).values.put("maxDistance", espMaxDistance);
            if (espHideDelayTicks != null) legacy(GuardCheck.ANTIESP).values.put("hideDelay", espHideDelayTicks.doubleValue());
            // Clearing every legacy field lets Gson omit them on save, so migration happens only
            // once.
            setbacks = null; antiEsp = null; combat = null; movement = null; espMaxDistance = null; espAlwaysVisibleDistance = null; reachTolerance = null; maxBlocksPerSecond = null; espHideDelayTicks = null; attacksPerSecond = null; hoverSamples = null; movementViolations = null;
        }
        /**
         * Creates a bare entry when needed. Its defaults are filled in later by CheckSettings.fix.
         */
        private CheckSettings legacy(GuardCheck check) { return checks.computeIfAbsent(check.id, ignored -> new CheckSettings()); }
        /**
         * Null or blank entries are skipped and the rest are trimmed. A valid UUID is rewritten to
         * canonical form, so two spellings differing only in case collapse into one entry.
         * Non-UUID strings are kept after the warning.
         */
        private static List<String> uuidList(List<String> values) {
            List<String> result = new ArrayList<>(); if (values == null) return result;
            for (String value : values) if (value != null && !value.isBlank()) {
                String entry = value.trim();
                try { entry = UUID.fromString(entry).toString(); }
                catch (IllegalArgumentException notUuid) {
                    SimpleEco.LOGGER.warn("Guard player list entry '{}' is not a UUID and never matches a player; use the Guard menu to add players.", entry);
                }
                if (!result.contains(entry)) result.add(entry);
            }
            return result;
        }
        /**
         * Returns the fallback for non-finite input. Otherwise the value is clamped, for example
         * minTps 25 becomes 20.
         */
        private static double finite(double value, double fallback, double min, double max) { return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback; }
    }

    /**
     * Boxed fields use null for "not set" so fix can fill in the check's own defaults.
     */
    public static class CheckSettings {
        public Boolean enabled;
        public Boolean block;
        public Boolean onlyWithoutGrim;
        public Double alertVl;
        public String punishment;
        public Double punishVl;
        public Map<String, Double> values = new LinkedHashMap<>();
        static final List<String> PUNISHMENTS = List.of("none", "kick", "ban", "command");

        /**
         * Normalizes one check's settings against the metadata of that GuardCheck.
         */
        void fix(GuardCheck check) {
            if (enabled == null) enabled = check.defaultEnabled;
            // A check that cannot block always ends with block=false. Otherwise a configured value
            // is kept, and a missing one takes the default.
            if (block == null || !check.canBlock) block = check.canBlock && check.defaultBlock;
            // onlyWithoutGrim is forced false for checks without fallback. For fallback checks, a
            // missing value becomes true.
            if (onlyWithoutGrim == null || !check.fallback) onlyWithoutGrim = check.fallback;
            // Checks whose default alert level is positive get a floor of 1. For example, alertVl
            // 0 with default 5 becomes 1.
            double floor = check.defaultAlertVl > 0 ? 1D : 0D;
            alertVl = Math.max(floor, vl(alertVl, check.defaultAlertVl));
            punishVl = Math.max(floor, vl(punishVl, check.defaultPunishVl));
            // An unknown name, or any name on a non-punishable check, becomes none. Matching
            // ignores case.
            if (punishment == null || !PUNISHMENTS.contains(punishment.toLowerCase(Locale.ROOT)) || !check.punishable) punishment = "none";
            // Lowercases the stored name, for example Kick becomes kick.
            punishment = punishment.toLowerCase(Locale.ROOT);
            // Only values declared by the check survive. Each is clamped, and missing ones take
            // the declared default.
            Map<String, Double> fixed = new LinkedHashMap<>();
            for (GuardCheck.Value value : check.values) {
                Double current = values == null ? null : values.get(value.id());
                fixed.put(value.id(), value.clamp(current == null ? value.defaultValue() : current));
            }
            values = fixed;
        }
        /**
         * An absent value returns the declared default as is. A present one is clamped on every
         * read.
         */
        double value(GuardCheck check, String id) {
            Double current = values == null ? null : values.get(id); GuardCheck.Value spec = check.value(id);
            return current == null ? spec.defaultValue() : spec.clamp(current);
        }
        /**
         * Null or non-finite input gives the fallback. Otherwise the value is bounded to 0 through
         * 1000.
         */
        private static double vl(Double value, double fallback) { return value != null && Double.isFinite(value) ? Math.max(0, Math.min(1000, value)) : fallback; }
    }


    /** Built-in anti-X-ray tuning. */
    public static class AntiXray {
        public boolean enabled = true;
        public boolean manageServerConfig = true;
        public int engineMode = 3;
        public int updateRadius = 2;
        public boolean lavaObscures = false;
        public boolean usePermission = false;
        public boolean overworld = true;
        public int overworldMaxHeight = 64;
        public List<String> overworldHiddenBlocks = new ArrayList<>(OVERWORLD_HIDDEN);
        public List<String> overworldReplacementBlocks = new ArrayList<>(OVERWORLD_REPLACEMENT);
        public boolean nether = true;
        public int netherMaxHeight = 128;
        public List<String> netherHiddenBlocks = new ArrayList<>(NETHER_HIDDEN);
        public List<String> netherReplacementBlocks = new ArrayList<>(NETHER_REPLACEMENT);

        static final List<String> OVERWORLD_HIDDEN = List.of("air", "copper_ore", "deepslate_copper_ore", "raw_copper_block", "diamond_ore", "deepslate_diamond_ore", "gold_ore", "deepslate_gold_ore", "iron_ore", "deepslate_iron_ore", "raw_iron_block", "lapis_ore", "deepslate_lapis_ore", "redstone_ore", "deepslate_redstone_ore");
        static final List<String> OVERWORLD_REPLACEMENT = List.of("chest", "barrel", "amethyst_block", "andesite", "budding_amethyst", "calcite", "coal_ore", "deepslate_coal_ore", "deepslate", "diorite", "dirt", "emerald_ore", "deepslate_emerald_ore", "granite", "gravel", "oak_planks", "smooth_basalt", "stone", "tuff");
        static final List<String> NETHER_HIDDEN = List.of("air", "ancient_debris", "nether_quartz_ore", "nether_gold_ore", "gold_block", "gilded_blackstone");
        static final List<String> NETHER_REPLACEMENT = List.of("netherrack", "basalt", "blackstone", "gravel", "soul_sand", "soul_soil");

        void fix() {
            // engineMode is kept within 1 to 3 and updateRadius within 1 to 2.
            engineMode = Math.clamp(engineMode, 1, 3); updateRadius = Math.clamp(updateRadius, 1, 2);
            overworldMaxHeight = Math.clamp(overworldMaxHeight, 0, 320); netherMaxHeight = Math.clamp(netherMaxHeight, 0, 256);
            overworldHiddenBlocks = blocks(overworldHiddenBlocks, OVERWORLD_HIDDEN); overworldReplacementBlocks = blocks(overworldReplacementBlocks, OVERWORLD_REPLACEMENT);
            netherHiddenBlocks = blocks(netherHiddenBlocks, NETHER_HIDDEN); netherReplacementBlocks = blocks(netherReplacementBlocks, NETHER_REPLACEMENT);
        }
        /**
         * A null list becomes a copy of the defaults. An empty list stays empty. Entries are
         * trimmed, blanks are dropped, and duplicates are kept.
         */
        private static List<String> blocks(List<String> configured, List<String> fallback) {
            if (configured == null) return new ArrayList<>(fallback); List<String> result = new ArrayList<>();
            for (String block : configured) if (block != null && !block.isBlank()) result.add(block.trim()); return result;
        }
    }

    /**
     * Underground hiding settings.
     * Overworld and Nether have independent horizontal boundaries.
     */
    public static class UndergroundHider {
        public boolean enabled = true;
        public boolean overworld = true;
        public int surfaceY = 48;
        /** Deepslate boundary; kept at least 8 blocks below surfaceY. */
        public int deepslateY = 0;
        public boolean nether = true;
        /** Horizontal Nether boundary. */
        public int netherY = 32;
        public boolean netherRoof = true;
        public int margin = 16; public boolean hideEntities = true; public boolean hideBlockEntities = true;
        public boolean hideEvents = true; public int resendPerTick = 8;
        void fix() {
            // surfaceY is clamped first, so the upper bound for deepslateY is at least -56 and
            // never falls below the lower bound of -64. For example, surfaceY 48 lets deepslateY
            // range from -64 to 40.
            surfaceY = Math.clamp(surfaceY, -48, 256); deepslateY = Math.clamp(deepslateY, -64, surfaceY - 8);
            netherY = Math.clamp(netherY, 8, 120); margin = Math.clamp(margin, 8, 48); resendPerTick = Math.clamp(resendPerTick, 1, 64);
        }
        /**
         * Returns boundary Y levels for a dimension id, with the overworld giving surface first
         * and then deepslate. The array is empty when hiding is off or the dimension is disabled.
         */
        int[] boundaries(String dimension) {
            if (!enabled) return new int[0];
            return switch (dimension) {
                case "minecraft:overworld" -> overworld ? new int[]{surfaceY, deepslateY} : new int[0];
                case "minecraft:the_nether" -> nether ? new int[]{netherY} : new int[0];
                default -> new int[0]; // Other dimensions, including the End, are untouched.
            };
        }
    }

    /** Persistent performance and data-retention limits. */
    public static class Performance {
        public int leaderboardUpdateSeconds = 60; public int marketUpdateMinutes = 30; public int autosaveMinutes = 5;
        public int maxTransactionsPerPlayer = 500; public int maxAuctionListingsPerPlayer = 20;
        /**
         * Applies only lower bounds. Larger values are kept as configured.
         */
        public void fix() { if (leaderboardUpdateSeconds < 10) leaderboardUpdateSeconds = 10; if (marketUpdateMinutes < 1) marketUpdateMinutes = 1; if (autosaveMinutes < 1) autosaveMinutes = 1; if (maxTransactionsPerPlayer < 25) maxTransactionsPerPlayer = 25; if (maxAuctionListingsPerPlayer < 1) maxAuctionListingsPerPlayer = 1; }
    }
}
