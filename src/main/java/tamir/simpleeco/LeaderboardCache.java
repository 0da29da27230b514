package tamir.simpleeco;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * Richest-first view of the player balances (system accounts excluded). invalidate only marks it
 * dirty; the next read rebuilds an immutable snapshot, so off-thread readers never see a half-built
 * list.
 */
public final class LeaderboardCache {
    public record Entry(UUID uuid, String name, long balance) {
        public boolean online() {
            return Bukkit.getPlayer(uuid) != null;
        }
    }

    private record Snapshot(List<Entry> entries, Map<UUID, Integer> ranks, long totalMoney) {}

    private static volatile boolean dirty = true;
    private static Snapshot snapshot;

    private LeaderboardCache() {}

    public static void invalidate() {
        dirty = true;
    }

    public static List<Entry> entries() {
        return snapshot().entries();
    }

    /** 1-based; null when there is no such rank. */
    public static Entry top(int rank) {
        List<Entry> entries = entries();
        return rank >= 1 && rank <= entries.size() ? entries.get(rank - 1) : null;
    }

    public static long totalMoney() {
        return snapshot().totalMoney();
    }

    public static int playersTracked() {
        return entries().size();
    }

    /** 1-based; 0 when the player is not ranked. */
    public static int rank(UUID uuid) {
        return uuid == null ? 0 : snapshot().ranks().getOrDefault(uuid, 0);
    }

    private static synchronized Snapshot snapshot() {
        if (dirty || snapshot == null) {
            // Cleared before the build, so an invalidate during the build causes another one.
            dirty = false;
            snapshot = build();
        }
        return snapshot;
    }

    private static Snapshot build() {
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<String, Long> balance : SimpleEco.playerBalances().entrySet()) {
            if (balance.getValue() == null) continue;
            try {
                UUID uuid = UUID.fromString(balance.getKey());
                entries.add(new Entry(uuid, SimpleEco.nameFor(balance.getKey()), balance.getValue()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        entries.sort(Comparator.comparingLong(Entry::balance).reversed()
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        Map<UUID, Integer> ranks = new HashMap<>();
        long total = 0L;
        for (int i = 0; i < entries.size(); i++) {
            ranks.put(entries.get(i).uuid(), i + 1);
            total = StackValueCalculator.addNonNegative(total, entries.get(i).balance());
        }
        return new Snapshot(List.copyOf(entries), Map.copyOf(ranks), total);
    }
}
