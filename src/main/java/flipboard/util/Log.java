/*
 * Keeps one Log per name in a concurrent map, so every lookup of a name returns the same instance
 * and therefore shares its enabled flag. The static aliases all point at the single "flipboard"
 * log. Debug and info check the flag before formatting, so a disabled log spends nothing on them.
 */
package flipboard.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A named log writing to android.util.Log, with the format codes of Strings.format (%E, %T...).
 * A disabled log drops debug and info lines; warnings and errors always go out.
 */
public final class Log {
    /**
     * Must stay above the static logs below, because static fields initialise in order and main's
     * get call needs the map to exist.
     */
    private static final ConcurrentHashMap<String, Log> logs = new ConcurrentHashMap<String, Log>();
    /** The default log (main = instance = LOG = root). */
    public static final Log main = get("flipboard");
    public static final Log instance = main;
    public static final Log LOG = main;
    public static final Log root = main;
    public static final Log errorLog = get("error");

    public final String name;
    /**
     * Volatile, so a change made on one thread is seen by threads writing on others.
     */
    private volatile boolean enabled = true;

    private Log(String name) {
        this.name = name;
    }

    public static Log get(String name) {
        Log log = logs.get(name);
        if (log == null) {
            // If two threads create the same name at once, putIfAbsent keeps the first instance,
            // and the other thread drops its own and returns the one already stored.
            Log old = logs.putIfAbsent(name, log = new Log(name));
            if (old != null) {
                log = old;
            }
        }
        return log;
    }

    public static Log getLog(String name) {
        return get(name);
    }

    public static Log forTag(String name) {
        return get(name);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void debug(String fmt, Object... args) {
        if (enabled) {
            android.util.Log.d(name, Strings.format(fmt, args));
        }
    }

    public void info(String fmt, Object... args) {
        if (enabled) {
            android.util.Log.i(name, Strings.format(fmt, args));
        }
    }

    public void warning(String fmt, Object... args) {
        android.util.Log.w(name, Strings.format(fmt, args));
    }

    public void warn(String fmt, Object... args) {
        warning(fmt, args);
    }

    public void error(String fmt, Object... args) {
        android.util.Log.e(name, Strings.format(fmt, args));
    }

    public void error(Throwable t) {
        // Writes the throwable with every stack frame and its whole cause chain, through the %E
        // code.
        error("%E", t);
    }

    @Override
    public String toString() {
        return "Log(" + name + ")";
    }
}
