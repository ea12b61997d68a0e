/*
 * Sets the static instance and AppState.instance in onCreate, so later code can reach both, and
 * records the display metrics at startup. It also maps each activity class name to its registered
 * live instances. The register, unregister and query methods are synchronized, so any thread can
 * ask whether a class has an instance running.
 */
package flipboard.app;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.DisplayMetrics;

import flipboard.sync.AppState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The application: creates the app state before any activity and keeps track of the activities
 * that are started.
 */
public class FlipboardApplication extends Application {
    public static FlipboardApplication instance;
    /** Languages the app's texts are written in. */
    static final String[] LANGUAGES = {"en"};

    private float density;
    private float scaledDensity;
    private int smallestWidthDp;
    /**
     * A class name stays as a key only while its set has entries, because unregisterActivity drops
     * emptied sets.
     */
    private final Map<String, Set<Activity>> running = new HashMap<String, Set<Activity>>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Kept before any activity overrides the shared display metrics.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;
        // Smallest side in dp: 480x800 px at density 1.5 gives 320 dp. The int cast truncates.
        smallestWidthDp = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / density);
        AppState.instance = new AppState(this);
    }

    public float getDensity() {
        return density;
    }

    public float getScaledDensity() {
        return scaledDensity;
    }

    /** Screens narrower than 240dp cannot show the TOC grid. */
    public boolean isUnsupportedDevice() {
        return smallestWidthDp < 240;
    }

    public boolean isUnsupportedOs() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLocaleSupported() {
        // Only the language code is compared, so every region of a listed language counts as
        // supported.
        String language = Locale.getDefault().getLanguage();
        for (String l : LANGUAGES) {
            if (l.equals(language)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void registerActivity(String className, Activity activity) {
        Set<Activity> activities = running.get(className);
        if (activities == null) {
            activities = new HashSet<Activity>();
            running.put(className, activities);
        }
        activities.add(activity);
    }

    public synchronized void unregisterActivity(String className, Activity activity) {
        Set<Activity> activities = running.get(className);
        // The key is dropped only when this removal emptied the set. Unregistering an activity
        // that was never registered, or unregistering it twice, changes nothing.
        if (activities != null && activities.remove(activity) && activities.isEmpty()) {
            running.remove(className);
        }
    }

    public synchronized boolean isActivityRunning(String className) {
        // Because emptied sets are removed, a present key means at least one instance is still
        // registered.
        return running.containsKey(className);
    }
}
