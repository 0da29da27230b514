/*
 * Rate-limits actions per UUID using fixed one-second windows whose first call counts as 1; with
 * maxPerSecond 3, calls two and three pass and the fourth fails.
 */
package tamir.simpleeco;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ActionLimiter {
    private static final long WINDOW_NS = 1_000_000_000L;
    private final Map<UUID, Window> windows = new HashMap<>();

    boolean allow(UUID id, long now, int maxPerSecond) {
        Window state = windows.get(id);
        // A time earlier than the window start also opens a fresh window.
        if (state == null || now - state.started >= WINDOW_NS || now < state.started) {
            windows.put(id, new Window(now));
            return true;
        }
        if (state.count >= maxPerSecond) return false;
        state.count++;
        return true;
    }

    void remove(UUID id) { windows.remove(id); }
    void clear() { windows.clear(); }

    private static final class Window {
        final long started;
        int count = 1;

        Window(long started) {
            this.started = started;
        }
    }
}
