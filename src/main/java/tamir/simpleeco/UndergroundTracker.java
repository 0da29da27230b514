/*
 * Keeps, per player UUID, a hide cutoff for underground terrain and the cutoff each chunk was last
 * sent with. update() takes the eye height, projects it ahead while falling, asks LayerHider for a
 * layer and cutoff, caps it per dimension, overrides it on the nether roof and reports whether the
 * cutoff changed. sent and forgot record chunk delivery, and stale hands back the nearest chunks
 * sent with an old cutoff, marking them as resending until sent or forgot records them again.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class UndergroundTracker {
    /**
     * HYSTERESIS goes to LayerHider.layer; LOOKAHEAD_TICKS is how many ticks of current fall speed
     * are projected ahead; a drop larger than MAX_FALL_PER_TICK in one update is not treated as
     * falling.
     */
    static final int HYSTERESIS = 2;
    static final int LOOKAHEAD_TICKS = 10;
    static final double MAX_FALL_PER_TICK = 4.0;

    static final class Viewer {
        /**
         * Starts at Integer.MIN_VALUE, so the first update reports a change unless it also
         * computes Integer.MIN_VALUE.
         */
        volatile int hideBelow = Integer.MIN_VALUE;
        volatile String dimension = "";
        volatile int minSectionY;
        volatile int sections;
        int layer;
        double lastY = Double.NaN;
        /**
         * sent maps a chunk key to the cutoff it was sent with; resending holds keys that stale
         * has handed out and that are not yet recorded again.
         */
        final Map<Long, Integer> sent = new ConcurrentHashMap<>();
        final Set<Long> resending = ConcurrentHashMap.newKeySet();

        int hideBelow() {
            return hideBelow;
        }
    }

    private static final Map<UUID, Viewer> VIEWERS = new ConcurrentHashMap<>();

    static final int roofTop = 127;
    static final int roofHides = 112;

    private UndergroundTracker() {}

    /**
     * Only viewer() creates an entry; sent, forgot, stale and hiddenY use peek and do nothing for
     * an unknown player.
     */
    static Viewer viewer(UUID player) {
        return VIEWERS.computeIfAbsent(player, id -> new Viewer());
    }

    static Viewer peek(UUID player) {
        return VIEWERS.get(player);
    }

    static void remove(UUID player) {
        VIEWERS.remove(player);
    }

    static void clear() {
        VIEWERS.clear();
    }

    static boolean update(UUID player, String dimension, int minSectionY, int sections,
                          double eyeY, boolean admin, EcoConfig.UndergroundHider settings) {
        Viewer viewer = viewer(player);

        // A new dimension clears the chunk records and motion history but keeps hideBelow, so the
        // change test below still compares against the old dimension's cutoff.
        if (!dimension.equals(viewer.dimension)) {
            viewer.dimension = dimension;
            viewer.sent.clear();
            viewer.resending.clear();
            viewer.layer = 0;
            viewer.lastY = Double.NaN;
        }

        viewer.minSectionY = minSectionY;
        viewer.sections = sections;

        // a drop faster than any fall is treated as a teleport, not as falling
        double fall = Double.isNaN(viewer.lastY) ? 0.0 : eyeY - viewer.lastY;
        // Example: lastY 70 and eyeY 64 give a fall of -6, read as a teleport with no lookahead;
        // eyeY 68 gives -2, so the layer is chosen for 68 - 20 = 48. Rising never looks ahead.
        boolean teleport = fall < -MAX_FALL_PER_TICK;
        double downward = teleport ? 0.0 : Math.min(0.0, fall);
        viewer.lastY = eyeY;

        // Admins get no boundaries, and the roof override below is skipped for them.
        int[] boundaries = admin ? new int[0] : settings.boundaries(dimension);
        viewer.layer = LayerHider.layer(eyeY + downward * LOOKAHEAD_TICKS, viewer.layer,
                boundaries, HYSTERESIS);

        // The cap keeps the cutoff at or below 16 in the nether and 48 in the overworld; any other
        // dimension is left uncapped.
        int hideBelow = Math.min(LayerHider.hideBelow(viewer.layer, boundaries, settings.margin),
                highestHidden(dimension));

        // Applied after the cap, so on the nether roof the cutoff can exceed the nether cap of 16.
        if (!admin && onRoof(dimension, eyeY, settings)) {
            hideBelow = roofHides;
        }

        if (hideBelow == viewer.hideBelow) {
            return false;
        }

        viewer.hideBelow = hideBelow;
        return true;
    }

    static int highestHidden(String dimension) {
        return switch (dimension) {
            case "minecraft:the_nether" -> 16;
            case "minecraft:overworld" -> 48;
            default -> Integer.MAX_VALUE;
        };
    }

    static boolean onRoof(String dimension, double eyeY, EcoConfig.UndergroundHider settings) {
        return settings.enabled && settings.nether && settings.netherRoof
                && eyeY > roofTop && "minecraft:the_nether".equals(dimension);
    }

    static void sent(UUID player, int chunkX, int chunkZ, int hideBelow) {
        Viewer viewer = peek(player);
        if (viewer == null) return;
        long key = key(chunkX, chunkZ);
        viewer.sent.put(key, hideBelow);
        viewer.resending.remove(key);
    }

    static void forgot(UUID player, int chunkX, int chunkZ) {
        Viewer viewer = peek(player);
        if (viewer == null) return;
        long key = key(chunkX, chunkZ);
        viewer.sent.remove(key);
        viewer.resending.remove(key);
    }

    /**
     * A chunk qualifies when its recorded cutoff differs from the current one and it is not
     * already being resent. The chunks returned are marked as resending, so the next call skips
     * them; a limit of zero or less returns nothing.
     */
    static List<long[]> stale(UUID player, int nearX, int nearZ, int limit) {
        Viewer viewer = peek(player);
        List<long[]> chunks = new ArrayList<>();
        if (viewer == null) return chunks;

        int hideBelow = viewer.hideBelow;
        List<Long> candidates = new ArrayList<>();

        for (Map.Entry<Long, Integer> entry : viewer.sent.entrySet()) {
            if (entry.getValue() != hideBelow && !viewer.resending.contains(entry.getKey())) {
                candidates.add(entry.getKey());
            }
        }

        if (candidates.isEmpty()) return chunks;

        // nearest chunks first
        candidates.sort(Comparator.comparingLong(key -> {
            long dx = x(key) - nearX;
            long dz = z(key) - nearZ;
            // Computed in long so squared distances of far chunks cannot overflow int.
            return dx * dx + dz * dz;
        }));

        for (int i = 0; i < candidates.size() && chunks.size() < limit; i++) {
            long key = candidates.get(i);
            viewer.resending.add(key);
            chunks.add(new long[]{x(key), z(key)});
        }

        return chunks;
    }

    static boolean hiddenY(UUID player, double y) {
        Viewer viewer = peek(player);
        // Math.floor keeps negative heights in the lower section: y = -1 gives section -1, where a
        // plain cast would give 0.
        return viewer != null && LayerHider.hidden((int) Math.floor(y / 16), viewer.hideBelow);
    }

    // chunk x in the low 32 bits, chunk z in the high 32 bits
    static long key(int chunkX, int chunkZ) {
        return (chunkX & 0xffffffffL) | ((chunkZ & 0xffffffffL) << 32);
    }

    /**
     * The int cast keeps the low 32 bits and z() shifts without sign, so key(-1, 2) gives back -1
     * and 2.
     */
    static int x(long key) {
        return (int) key;
    }

    static int z(long key) {
        return (int) (key >>> 32);
    }
}
