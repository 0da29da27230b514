/*
 * Per-viewer visibility state: something stays shown for linger time after last being in sight or
 * near, and due/saw space out sight tests.
 */
package tamir.simpleeco;

final class VisibilityCheck {

    private long lastVisible;
    private boolean seen;
    private long lastRay = -1_000_000L;

    boolean sight;
    long touched;

    VisibilityCheck(long now) {
        lastVisible = now;
        touched = now;
    }

    boolean show(boolean inSight, double distSq, long now, double always, int linger) {
        touched = now;
        if (inSight || distSq <= always * always) {
            lastVisible = now;
            seen = true;
            return true;
        }
        // Nothing lingers before a first visible call.
        return seen && now - lastVisible < linger;
    }

    boolean due(long now, int every) {
        return now - lastRay >= every;
    }

    void saw(boolean result, long now) {
        sight = result;
        lastRay = now;
    }
}
