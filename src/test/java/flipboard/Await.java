/*
 * Lets tests wait for work that reaches the main looper. until polls a condition between runs of
 * the looper and gives up after ten seconds; settle runs the looper a fixed number of times when
 * no condition marks the end.
 */
package flipboard;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper while the app's background requests to the backend stand-in come back. */
public final class Await {
    private Await() {
    }

    /** Runs the main looper until condition holds; fails after ten seconds. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        // Each pass first drains the main looper and then checks the condition. It sleeps 20 ms
        // between passes so that background threads can post their results.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while, for work that shows no sign of its end. */
    public static void settle() throws InterruptedException {
        // Fifteen passes with 20 ms sleeps give about 300 ms of waiting, plus the time the idles
        // take.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
