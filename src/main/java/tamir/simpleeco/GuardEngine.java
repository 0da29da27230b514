package tamir.simpleeco;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The anticheat's violation accounting, with the clock passed in rather than read from it, so the
 * thresholds, the decay and the per-(player, category) isolation can be tested without a server.
 *
 * Everything here counts flags per player and decides when one category has accumulated enough to
 * alert or punish, and nothing here touches Bukkit.
 */
final class GuardEngine {

    /** A player not flagged for this long, with nothing left to decay, is forgotten. */
    static final long FORGET_AFTER = 60 * 60 * 1000L;

    /** Decay starts this long after the last flag. */
    static final long HOLD = 10_000L;

    /** Decay is computed on read, but records are reaped this often so nobody leaks. */
    private static final long PRUNE_EVERY = 5 * 60 * 1000L;

    /** What the engine does about a flag. The destinations are chat, the log file and a command. */
    interface Hooks {

        void alert(Flag flag);

        /** Writes one line to the log file. */
        void log(String line);

        /**
         * Run the punishment. {@code command} is already final, placeholders substituted, and
         * {@code kind} says how it must be dispatched. {@code kickMessage} is the message for a kick.
         */
        void punish(UUID player, String name, String kind, String command, String kickMessage);
    }

    /**
     * One recorded flag, as shown in the menu.
     *
     * @param count flags merged into this single entry. The violation level counts every flag
     *              either way; this only compresses the list.
     */
    record Flag(long time, UUID player, String name, GuardCheck check, double vl, String detail, int count) {}

    /** @param block whether the caller should cancel the player's input that triggered the flag. */
    record Result(boolean block, boolean alerted, boolean punished) {
        static final Result NONE = new Result(false, false, false);
    }

    static final class Record {
        String name;
        long lastFlag;
        final EnumMap<GuardCheck, Violation> violations = new EnumMap<>(GuardCheck.class);
    }

    static final class Violation {
        double vl;
        long updated;
        long lastFlag = Long.MIN_VALUE;
        long lastAlert = Long.MIN_VALUE;
        int flags;
    }

    /** Names safe to put in a console command; an optional leading {@code .} or {@code *} is allowed. */
    private static final Pattern SAFE_NAME = Pattern.compile("[.*]?[A-Za-z0-9_]{1,16}");

    /** How many flags are kept for the menu. */
    private static final int RECENT_LIMIT = 100;

    /** Flags by one player for one check closer together than this are merged into one entry. */
    private static final long MERGE_WINDOW = 5_000L;

    private final Hooks hooks;
    private final Map<UUID, Record> records = new HashMap<>();
    private final ArrayDeque<Flag> recent = new ArrayDeque<>();
    private long prunedAt;

    GuardEngine(Hooks hooks) {
        this.hooks = hooks;
    }

    /**
     * Counts one flag and reports what it caused. Whether to cancel the offending input is left to
     * the caller through the result.
     */
    Result flag(EcoConfig.AntiCheat config, UUID player, String name, GuardCheck check,
                double weight, String detail, long now) {
        EcoConfig.CheckSettings settings = config.check(check);
        if (!config.enabled || !settings.enabled) {
            return Result.NONE;
        }
        // Pruning only happens on a flag. prunedAt starts at zero, so the first flag prunes.
        if (now - prunedAt >= PRUNE_EVERY) {
            prunedAt = now;
            prune(now, config.violationDecayPerMinute);
        }
        Record record = records.computeIfAbsent(player, p -> new Record());
        record.name = name;
        record.lastFlag = now;
        Violation violation = record.violations.computeIfAbsent(check, c -> new Violation());
        // The level is decayed to now before the weight is added, so the weight isn't drained for
        // time before it arrived.
        decay(violation, now, config.violationDecayPerMinute);
        violation.vl += weight;
        violation.lastFlag = now;
        violation.flags++;
        Flag flag = new Flag(now, player, name, check, violation.vl, detail, 1);
        remember(flag);

        boolean alerted = false;
        if (violation.vl >= settings.alertVl
                && (violation.lastAlert == Long.MIN_VALUE || now - violation.lastAlert >= config.alertCooldownSeconds * 1000L)) {
            violation.lastAlert = now;
            alerted = true;
            // The alerted entry carries the total flag count for the category, not the menu's
            // merge count.
            flag = new Flag(now, player, name, check, violation.vl, detail, violation.flags);
            hooks.alert(flag);
            if (config.logFile) {
                hooks.log(logLine(flag, null));
            }
        }

        boolean punished = false;
        if (check.punishable && !"none".equals(settings.punishment)
                && violation.vl >= settings.punishVl) {
            // A name that isn't safe in a console command falls back to a kick.
            String kind = settings.punishment;
            String unsafe = "";
            // A kick builds no command, so it needs no name check.
            if (!kind.equals("kick") && !safeName(name)) {
                kind = "kick";
                unsafe = " instead of " + settings.punishment + ": unsafe player name";
            }
            String command = switch (kind) {
                case "ban" -> fill(config.banCommand, name, player, check, violation.vl);
                case "command" -> fill(config.customCommand, name, player, check, violation.vl);
                // A kick, or any kind not listed, gets an empty command.
                default -> "";
            };
            String kickMessage = fill(config.kickMessage, name, player, check, violation.vl);
            hooks.punish(player, name, kind, command, kickMessage);
            if (config.logFile) {
                hooks.log(logLine(new Flag(now, player, name, check, violation.vl, detail, violation.flags),
                        kind + unsafe + (command.isEmpty() ? "" : " (" + command + ")")));
            }
            // Fresh room from zero: without this the very next flag punishes again.
            violation.vl = 0;
            punished = true;
        }
        // Blocking needs both the setting and a check that can block.
        return new Result(settings.block && check.canBlock, alerted, punished);
    }

    /** The current level, decayed to {@code now}. */
    double vl(UUID player, GuardCheck check, long now, double decayPerMinute) {
        Record record = records.get(player);
        Violation violation = record == null ? null : record.violations.get(check);
        if (violation == null) {
            return 0;
        }
        // Reading decays too and advances updated, so the drain is never applied twice.
        decay(violation, now, decayPerMinute);
        return violation.vl;
    }

    /** The sum over every check. */
    double total(UUID player, long now, double decayPerMinute) {
        double total = 0;
        for (GuardCheck check : GuardCheck.values()) {
            total += vl(player, check, now, decayPerMinute);
        }
        return total;
    }

    /** Flag count for a category, not the level. */
    int flags(UUID player, GuardCheck check) {
        Record record = records.get(player);
        Violation violation = record == null ? null : record.violations.get(check);
        return violation == null ? 0 : violation.flags;
    }

    String name(UUID player) {
        Record record = records.get(player);
        return record == null ? null : record.name;
    }

    /** Most recently flagged first. */
    List<UUID> flaggedPlayers() {
        List<UUID> players = new ArrayList<>(records.keySet());
        players.sort(Comparator.<UUID>comparingLong(id -> records.get(id).lastFlag).reversed());
        return players;
    }

    /** The flag history, most recent first. */
    List<Flag> recent() {
        List<Flag> flags = new ArrayList<>(recent);
        Collections.reverse(flags);
        return flags;
    }

    /** Forgive a player entirely. */
    void reset(UUID player) {
        records.remove(player);
        // Forgiving a whole player also removes their history; forgiving one category does not.
        recent.removeIf(flag -> flag.player().equals(player));
    }

    /** Forgive one category, leaving the others. */
    void reset(UUID player, GuardCheck check) {
        Record record = records.get(player);
        if (record != null) {
            record.violations.remove(check);
        }
    }

    /** Forgets every record and flag. */
    void clear() {
        records.clear();
        recent.clear();
    }

    private void prune(long now, double decayPerMinute) {
        records.entrySet().removeIf(entry -> {
            Record record = entry.getValue();
            // A record is kept while recently flagged or while any category still holds a level.
            // One whose categories were all reset is dropped once old.
            if (now - record.lastFlag < FORGET_AFTER) {
                return false;
            }
            for (Violation violation : record.violations.values()) {
                decay(violation, now, decayPerMinute);
                if (violation.vl > 0) {
                    return false;
                }
            }
            return true;
        });
    }

    static boolean safeName(String name) {
        return name != null && SAFE_NAME.matcher(name).matches();
    }

    /** Appends, merging with the last entry when it is the same check a moment ago. */
    private void remember(Flag flag) {
        Flag last = recent.peekLast();
        // Only the very last entry is merged, so a flag from anyone else in between starts a new
        // entry.
        if (last != null && last.player().equals(flag.player())
                && last.check() == flag.check() && flag.time() - last.time() <= MERGE_WINDOW) {
            recent.removeLast();
            flag = new Flag(flag.time(), flag.player(), flag.name(), flag.check(), flag.vl(), flag.detail(), last.count() + 1);
        }
        recent.addLast(flag);
        while (recent.size() > RECENT_LIMIT) {
            recent.removeFirst();
        }
    }

    /** Drains the level at {@code perMinute}, starting {@link #HOLD} after the last flag. */
    private static void decay(Violation violation, long now, double perMinute) {
        if (violation.lastFlag != Long.MIN_VALUE && perMinute > 0) {
            // Example: 6 per minute, level 10 flagged at 0, read at 40_000. Decay runs from
            // 10_000, so 3 is drained, leaving 7. The level never drops below zero.
            long from = Math.max(violation.updated, violation.lastFlag + HOLD);
            if (now > from) {
                violation.vl = Math.max(0, violation.vl - perMinute * (now - from) / 60_000.0);
            }
        }
        // This moves even when decay is off, so decay later enabled won't reach back before this
        // read.
        violation.updated = Math.max(violation.updated, now);
    }

    static String fill(String template, String name, UUID uuid, GuardCheck check, double vl) {
        if (template == null) {
            return "";
        }
        // A null name falls back to the uuid. The level is rounded to a whole number, so 12.6
        // becomes "13".
        return template.replace("{player}", name == null ? uuid.toString() : name)
                .replace("{uuid}", uuid.toString())
                .replace("{check}", check.displayName)
                .replace("{vl}", String.format(Locale.ROOT, "%.0f", vl))
                .trim();
    }

    static String logLine(Flag flag, String punishment) {
        String line = Instant.ofEpochMilli(flag.time()) + " " + flag.name() + " (" + flag.player() + ") "
                + flag.check().displayName + " VL " + String.format(Locale.ROOT, "%.1f", flag.vl())
                + (flag.detail() == null || flag.detail().isBlank() ? "" : " - " + flag.detail());
        return punishment == null ? line : line + " -> " + punishment;
    }

    /** Whether ping or server TPS is bad enough that measurement should be thrown away. */
    static boolean tooLaggy(EcoConfig.AntiCheat config, int pingMs, double tps) {
        // A limit of zero or less turns its test off.
        return (config.maxPingMs > 0 && pingMs > config.maxPingMs)
                || (config.minTps > 0 && tps < config.minTps);
    }

    /** Whether the id looks like a Bedrock player's: its high bits are all zero. */
    static boolean bedrock(UUID player) {
        return player.getMostSignificantBits() == 0;
    }
}
