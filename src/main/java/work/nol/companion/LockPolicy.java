/*
 * Holds the lock rules as plain state with no Android calls. enabled is the persisted setting,
 * locked decides whether the gate shows, and begin and finish bracket one authentication
 * challenge.
 */
package work.nol.companion;

/** สถานะการล็อก ไม่พึ่ง Android */
final class LockPolicy {
    private volatile boolean enabled;
    private volatile boolean locked;
    private boolean foreground = false;
    private boolean wasLocked;
    private boolean challenge = false;
    private boolean paused = false;
    private String action;

    LockPolicy(boolean storedEnabled) {
        enabled = storedEnabled;
        locked = storedEnabled; // การเปิดแอปใหม่ต้องกลับมาล็อก
    }

    boolean enabled() { return enabled; }
    boolean locked() { return locked; }
    boolean challenging() { return challenge; }

    void resume() { foreground = true; }

    void pause() {
        foreground = false;
        if (challenge) paused = true;
        if (enabled) locked = true;
    }

    void lock() {
        if (enabled) locked = true;
    }

    boolean begin(String nextAction) {
        if (challenge || (!"enable".equals(nextAction)
            && !"disable".equals(nextAction) && !"unlock".equals(nextAction))) return false;
        action = nextAction;
        wasLocked = locked;
        paused = false;
        challenge = true;
        // The app stays locked for the whole challenge.
        locked = true;
        return true;
    }

    boolean finish(boolean authenticated) {
        if (!challenge) return false;
        challenge = false;
        if (authenticated) {
            if ("enable".equals(action)) enabled = true;
            else if ("disable".equals(action)) enabled = false;
            // On success the lock stays on only if it is enabled and the app is in the background.
            locked = enabled && !foreground;
        } else {
            // On failure the earlier state returns unless the app was paused mid-challenge. A
            // failed unlock keeps the lock, while a failed disable started unlocked stays
            // unlocked.
            locked = enabled && (wasLocked || paused);
        }
        action = null;
        return true;
    }
}
