/*
 * Builds usage events and writes each one as a log line of name, duration in ms and parameters.
 * Instances collect parameters through chainable setters and are written with submit, or with end,
 * which first sets the duration from construction time. The static helpers build, fill and submit
 * one event in a single call. Null values are skipped rather than stored.
 */
package flipboard.io;

import flipboard.json.EventParams;
import flipboard.model.FeedItem;
import flipboard.model.FeedItem2;
import flipboard.model.UserInfo;
import flipboard.sync.Section;
import flipboard.util.Log;

/**
 * A usage event: a name, parameters, a start time and a duration. There is no outside analytics
 * service; submitted events are recorded in the "usage" log.
 */
public class Analytics {
    static final Log log = Log.get("usage");
    public final String name;
    public final EventParams params = new EventParams();
    public long startTime;
    public long duration;
    private int itemCount;

    public Analytics(String name) {
        this.name = name;
        this.startTime = System.currentTimeMillis();
    }

    public Analytics set(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * put and addParam are other names for set.
     */
    public Analytics put(String key, Object value) {
        return set(key, value);
    }

    public Analytics addParam(String key, Object value) {
        return set(key, value);
    }

    /** Counts an item shown while this event runs. */
    public void track(FeedItem2 item) {
        if (item != null) {
            // Keys run item0, item1, and so on, in the order items are tracked; a null item takes
            // no number.
            params.put("item" + itemCount++, String.valueOf(item.id));
        }
    }

    /** Ends the event now and records it. */
    public void end() {
        // Measured from construction; without end, submit logs a duration of 0 unless it was set.
        duration = System.currentTimeMillis() - startTime;
        submit();
    }

    public void submit() {
        log.info("%s %s ms %s", name, duration, params);
    }

    public void send() {
        submit();
    }

    public static void track(String event, EventParams params) {
        Analytics a = new Analytics(event);
        // Copies the given parameters into the new event's own set.
        a.params.putAll(params);
        a.submit();
    }

    public static void trackEvent(String event, EventParams params) {
        track(event, params);
    }

    public static void track(String event, String key, Object value) {
        new Analytics(event).set(key, value).submit();
    }

    /** An action on an item of a section, with the user it was aimed at if any. */
    public static void track(String event, long ms, Section section, FeedItem item, UserInfo target) {
        Analytics a = new Analytics(event);
        // The caller's measured time stands in place of the one end would compute.
        a.duration = ms;
        if (section != null) {
            a.set("sectionIdentifier", section.sectionId);
        }
        if (item != null) {
            a.set("itemId", String.valueOf(item.id)).putOptional("service", item.service);
        }
        if (target != null) {
            a.putOptional("targetUser", target.userId).putOptional("targetService", target.service);
        }
        a.submit();
    }

    public static void logEvent(String event, long ms, Section section, FeedItem2 item, UserInfo target) {
        track(event, ms, section, item, target);
    }

    public static void logEvent(String event, Object source, long ms, String service, Object section, Object item) {
        Analytics a = new Analytics(event);
        a.duration = ms;
        a.putOptional("service", service).putOptional("source", source).putOptional("section", section).putOptional("item", item);
        a.submit();
    }

    /** A section added or removed. */
    public static void logSectionEvent(Object source, String action, long ms, Object service, Section section, Object item) {
        Analytics a = new Analytics("section");
        a.duration = ms;
        a.set("action", action);
        if (section != null) {
            a.set("sectionIdentifier", section.sectionId);
        }
        a.submit();
    }

    private Analytics putOptional(String key, Object value) {
        if (value != null) {
            // Stored as its string form; null values add no key.
            params.put(key, value.toString());
        }
        return this;
    }
}
