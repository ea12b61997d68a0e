/*
 * Counts sessions in one shared instance: each startSession call increments the count, stamps the
 * start time in epoch milliseconds and submits a "session" analytics event carrying the new count.
 */
package flipboard.io;

/**
 * Keeps the count and start of the user's sessions (an app session starts when a screen comes to
 * the front after the app was away) and records each start as a "session" event.
 */
public final class UsageManager {
    public static final UsageManager instance = new UsageManager();
    public int sessionCount;
    public long sessionStart;

    private UsageManager() {
    }

    /**
     * Synchronized so two concurrent starts never read the same count or submit the same number.
     */
    public synchronized void startSession() {
        sessionCount++;
        sessionStart = System.currentTimeMillis();
        new Analytics("session").set("count", sessionCount).submit();
    }
}
