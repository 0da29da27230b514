package tamir.simpleeco;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The stateful detectors of SmpGuard, as pure logic with the timestamp passed in rather than read
 * from the clock, so every one of them can be tested without a server.
 */
final class GuardDetectors {

    private GuardDetectors() {}

    /**
     * Events in the last second. The clicks check below uses the same window for its rate test;
     * the pattern test needs more than a rate.
     */
    static final class RateWindow {
        private final ArrayDeque<Long> times = new ArrayDeque<>();

        /** Records one event and returns how many have happened in the last second, this one included. */
        int add(long now) {
            times.addLast(now);
            return count(now);
        }

        int count(long now) {
            // Drops events one second old or more, and any stamped after now, as from a clock that
            // stepped back. Events at 0, 500 and 999 counted at 1000 leave 2.
            while (!times.isEmpty() && (now - times.peekFirst() >= 1000L || times.peekFirst() > now)) {
                times.removeFirst();
            }
            return times.size();
        }

        void clear() {
            times.clear();
        }
    }

    /**
     * Two different things are checked about the same stream of clicks: a hard cap on clicks per
     * second, and whether the *timing* of the clicks is machine-steady. A human's click interval
     * wobbles by tens of milliseconds however fast they click; a macro's barely moves.
     */
    static final class ClickPattern {
        /** Intervals needed before judging. */
        static final int SAMPLE = 20;

        private final RateWindow rate = new RateWindow();
        private final long[] intervals = new long[SAMPLE];
        private int collected;
        private long last = -1L;

        /**
         * Reads the rate without recording a click.
         */
        int cps(long now) {
            return rate.count(now);
        }

        /**
         * @return the reason for a flag, or null.
         */
        String click(long now, double maxCps, double minDeviation, double patternCps) {
            // The rate counts every click, including one that breaks a streak.
            int cps = rate.add(now);
            if (last >= 0) {
                long gap = now - last;
                // A negative gap, from a clock that stepped back, ends the streak just like a long
                // break does.
                if (gap >= 0 && gap <= STREAK_GAP) {
                    // A full sample keeps its first SAMPLE intervals and ignores later ones until
                    // it is judged.
                    if (collected < SAMPLE) {
                        intervals[collected++] = gap;
                    }
                } else {
                    // A long break ends the streak.
                    collected = 0;
                }
            }
            last = now;
            // The cap is tested first. A click over the cap returns that reason and leaves a full
            // sample to be judged on a later click.
            if (cps > maxCps) {
                return "clicking " + cps + " CPS (max " + Math.round(maxCps) + ")";
            }
            if (collected < SAMPLE) {
                return null;
            }
            // Each sample is judged once and then refilled from scratch, so judging happens once
            // per SAMPLE intervals rather than over a sliding window.
            collected = 0;
            // A non-positive deviation limit turns the pattern test off.
            if (minDeviation <= 0) {
                return null;
            }
            double mean = 0;
            for (long i : intervals) {
                mean += i;
            }
            mean /= SAMPLE;
            // Only fast streams are judged; a mean of 80 ms is 12.5 CPS. A mean of zero, from
            // all-zero gaps, is skipped so the division can't run.
            if (mean <= 0 || 1000.0 / mean < patternCps) {
                return null;
            }
            double variance = 0;
            for (long i : intervals) {
                variance += (i - mean) * (i - mean);
            }
            // Population standard deviation. Gaps alternating 70 and 90 ms give a mean of 80 and a
            // spread of 10.
            double deviation = Math.sqrt(variance / SAMPLE);
            if (deviation >= minDeviation) {
                return null;
            }
            return String.format(Locale.ROOT, "machine-steady clicks (spread %.1f ms at %.1f CPS)", deviation, 1000.0 / mean);
        }

        void reset() {
            rate.clear();
            collected = 0;
            last = -1;
        }

        /** Longer than this between clicks isn't a streak. */
        private static final long STREAK_GAP = 400L;
    }

    /** Whether any tick time in the batch exceeds the limit. */
    static boolean lagSpike(long[] tickTimesNanos, long limitNanos) {
        // A null or empty batch never counts as a spike.
        if (tickTimesNanos == null) {
            return false;
        }
        for (long time : tickTimesNanos) {
            if (time > limitNanos) {
                return true;
            }
        }
        return false;
    }

    /** Counts the distinct attack targets hit within a time window. */
    static final class TargetBurst {
        private final ArrayDeque<long[]> hits = new ArrayDeque<>();

        /** Records a hit on the given entity id; returns the distinct-target count in the window. */
        int record(long now, int entityId, long window) {
            hits.addLast(new long[] {now, entityId});
            // A hit exactly window ms old stays, unlike RateWindow's strict one second. Hits
            // stamped after now are dropped.
            while (!hits.isEmpty() && (now - hits.peekFirst()[0] > window || hits.peekFirst()[0] > now)) {
                hits.removeFirst();
            }
            // Repeated hits on one entity count once.
            Set<Long> distinct = new HashSet<>();
            for (long[] hit : hits) {
                distinct.add(hit[1]);
            }
            return distinct.size();
        }

        void clear() {
            hits.clear();
        }
    }

    /**
     * Angle in degrees from the eye's look direction to a point of a box. Zero when the eye is
     * inside the box or the look direction is zero.
     */
    static double angleToBox(double ex, double ey, double ez, double dx, double dy, double dz,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0) {
            return 0;
        }
        // The direction is normalized, so stepping distance along it lands that far from the eye.
        dx /= length;
        dy /= length;
        dz /= length;
        if (ex >= minX && ex <= maxX && ey >= minY && ey <= maxY && ez >= minZ && ez <= maxZ) {
            return 0;
        }
        // Follow the look direction as far as the box centre is away, then clamp that point into
        // the box and measure the angle to it.
        double cx = (minX + maxX) / 2;
        double cy = (minY + maxY) / 2;
        double cz = (minZ + maxZ) / 2;
        double distance = Math.sqrt(sq(cx - ex) + sq(cy - ey) + sq(cz - ez));
        // Example: eye at the origin looking along +x, box x 9..11, y 2..4, z -1..1. The centre is
        // sqrt(109), about 10.44, away. The point (10.44, 0, 0) clamps to (10.44, 2, 0), about
        // 10.8 degrees off.
        double px = clamp(ex + dx * distance, minX, maxX);
        double py = clamp(ey + dy * distance, minY, maxY);
        double pz = clamp(ez + dz * distance, minZ, maxZ);
        return angle(dx, dy, dz, px - ex, py - ey, pz - ez);
    }

    static double angleToPoint(double ex, double ey, double ez, double dx, double dy, double dz,
            double px, double py, double pz) {
        return angle(dx, dy, dz, px - ex, py - ey, pz - ez);
    }

    private static double angle(double ax, double ay, double az, double bx, double by, double bz) {
        double alength = Math.sqrt(ax * ax + ay * ay + az * az);
        double blength = Math.sqrt(bx * bx + by * by + bz * bz);
        if (alength == 0 || blength == 0) {
            return 0;
        }
        double cos = (ax * bx + ay * by + az * bz) / (alength * blength);
        // Rounding can push the cosine just past ±1, where acos returns NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }

    private static double sq(double value) {
        return value * value;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The xray signal, per ore type: how much stone was mined for each hidden vein found within
     * the window. Hidden veins found with too little stone mined each are flagged.
     */
    static final class XrayTracker {
        enum Ore {DIAMOND, DEBRIS}

        /** @param hidden the ore was not exposed when it was broken. */
        record Vein(long time, int x, int y, int z, boolean hidden) {}

        // Stone counts in 10 s buckets, capped at MAX_STONE_BUCKETS; veins are pruned by the window.
        private final ArrayDeque<long[]> stone = new ArrayDeque<>();
        private final ArrayDeque<Vein> veins = new ArrayDeque<>();
        private final EnumMap<Ore, Vein> lastOre = new EnumMap<>(Ore.class);
        private final EnumMap<Ore, ArrayDeque<Vein>> byOre = new EnumMap<>(Ore.class);
        /** Recently broken block positions, packed, oldest first, capped at RECENT_BREAKS. */
        private final LinkedHashSet<Long> brokenByPlayer = new LinkedHashSet<>();

        XrayTracker() {
            for (Ore o : Ore.values()) {
                byOre.put(o, new ArrayDeque<>());
            }
        }

        void broke(int x, int y, int z) {
            long key = pack(x, y, z);
            // Removing first moves a repeated position to the newest end, so eviction drops the
            // oldest distinct one.
            brokenByPlayer.remove(key);
            brokenByPlayer.add(key);
            if (brokenByPlayer.size() > RECENT_BREAKS) {
                var iterator = brokenByPlayer.iterator();
                iterator.next();
                iterator.remove();
            }
        }

        boolean dugByPlayer(int x, int y, int z) {
            return brokenByPlayer.contains(pack(x, y, z));
        }

        void stone(long now) {
            // Floors to the bucket start; 123_456 lands in bucket 120_000.
            long bucket = now / 10_000L * 10_000L;
            if (!stone.isEmpty() && stone.peekLast()[0] == bucket) {
                stone.peekLast()[1]++;
            } else {
                stone.addLast(new long[] {bucket, 1});
            }
            while (stone.size() > MAX_STONE_BUCKETS) {
                stone.removeFirst();
            }
        }

        /**
         * Records an ore and returns a reason when the player's hidden veins within the window came
         * with too little stone mined each; null otherwise.
         *
         * An ore close to the previous one of its type, or to any of its type still in the window,
         * is part of a vein already counted and is not counted again.
         */
        String ore(Ore ore, long now, int x, int y, int z, boolean hidden,
                long window, int minVeins, double maxStonePerVein) {
            // Pruning first keeps byOre to veins inside the window, so both the same-vein test and
            // the count see only those.
            prune(now, window);
            Vein previous = lastOre.get(ore);
            Vein current = new Vein(now, x, y, z, hidden);
            // lastOre moves on even when the ore joins a vein, so a chain of close ores keeps
            // extending the same vein.
            lastOre.put(ore, current);
            boolean sameVein = previous != null
                    && now - previous.time() <= VEIN_GAP
                    && Math.abs(previous.x() - x) <= 3
                    && Math.abs(previous.y() - y) <= 3
                    && Math.abs(previous.z() - z) <= 3;
            // Unlike the previous-ore test, this one has no time limit beyond the window.
            for (Vein earlier : byOre.get(ore)) {
                if (Math.abs(earlier.x() - x) <= VEIN_REACH
                        && Math.abs(earlier.y() - y) <= VEIN_REACH
                        && Math.abs(earlier.z() - z) <= VEIN_REACH) {
                    sameVein = true;
                }
            }
            if (sameVein) {
                return null;
            }
            // Exposed veins are kept too, so they block later nearby ores from counting, but only
            // hidden ones are counted.
            byOre.get(ore).addLast(current);
            veins.addLast(current);
            long hiddenVeins = byOre.get(ore).stream().filter(Vein::hidden).count();
            if (!hidden || hiddenVeins < minVeins) {
                return null;
            }
            long dug = stone(now, window);
            // Three hidden veins with 90 stone give 30 per vein, which is flagged when
            // maxStonePerVein is 30 or more.
            double perVein = (double) dug / hiddenVeins;
            if (perVein > maxStonePerVein) {
                return null;
            }
            return String.format(Locale.ROOT,
                    "%d hidden %s veins with only %d stone mined (%.0f per vein)",
                    hiddenVeins, ore == Ore.DIAMOND ? "diamond" : "ancient debris", dug, perVein);
        }

        /** Stone blocks counted in the last {@code window} ms. */
        long stone(long now, long window) {
            prune(now, window);
            long total = 0;
            for (long[] bucket : stone) {
                total += bucket[1];
            }
            return total;
        }

        long veins(Ore ore, boolean hiddenOnly) {
            return byOre.get(ore).stream().filter(vein -> !hiddenOnly || vein.hidden()).count();
        }

        private void prune(long now, long window) {
            // A bucket is dropped whole once its start is older than the window, so the stone
            // count moves in 10 s steps.
            while (!stone.isEmpty() && now - stone.peekFirst()[0] > window) {
                stone.removeFirst();
            }
            for (ArrayDeque<Vein> q : byOre.values()) {
                while (!q.isEmpty() && now - q.peekFirst().time() > window) {
                    q.removeFirst();
                }
            }
            while (!veins.isEmpty() && now - veins.peekFirst().time() > window) {
                veins.removeFirst();
            }
        }

        /** An ore next to the previous one of its type belongs to its vein for this long. */
        private static final long VEIN_GAP = 60_000L;
        /** Chebyshev distance at which an ore is read as part of the vein already found. */
        private static final int VEIN_REACH = 4;
        /** How many recently broken positions are remembered. */
        private static final int RECENT_BREAKS = 256;
        /** 10 s buckets, 2 h in all. */
        private static final int MAX_STONE_BUCKETS = 720;

        /** Packs a position into one long: 26 bits x, 26 bits z, 12 bits y. */
        private static long pack(int x, int y, int z) {
            // The masks keep negative coordinates to their own low bits so they don't spill into
            // the other fields.
            return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
        }
    }

    /** Natural-stone ids for the xray logic, namespace stripped. */
    static boolean isStone(String blockId) {
        // Lower-cased with the root locale, so "minecraft:Stone" matches "stone".
        return switch (strip(blockId)) {
            case "stone", "deepslate", "tuff", "granite", "diorite", "andesite", "calcite", "cobblestone",
                 "cobbled_deepslate", "netherrack", "basalt", "blackstone", "smooth_basalt", "dripstone_block",
                 "soul_sand", "soul_soil", "end_stone" -> true;
            default -> false;
        };
    }

    /** The ore a block id is, for the ores xray is actually about; null otherwise. */
    static XrayTracker.Ore ore(String blockId) {
        return switch (strip(blockId)) {
            case "diamond_ore", "deepslate_diamond_ore" -> XrayTracker.Ore.DIAMOND;
            case "ancient_debris" -> XrayTracker.Ore.DEBRIS;
            default -> null;
        };
    }

    private static String strip(String blockId) {
        if (blockId == null) {
            // Null matches no case, so it is neither stone nor an ore.
            return "";
        }
        int colon = blockId.indexOf(':');
        return (colon >= 0 ? blockId.substring(colon + 1) : blockId).toLowerCase(Locale.ROOT);
    }

}
