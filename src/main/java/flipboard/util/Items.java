/*
 * Picks the icons and web address used when showing an item and its menu actions, and holds the
 * pattern that finds links in an item's text.
 */
package flipboard.util;

import java.util.regex.Pattern;

import flipboard.app.R;
import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;

/** Helpers for showing items and their actions. */
public final class Items {
    /** The parts of an item's text that are links: web addresses, @names and #tags. */
    public static final Pattern linkPattern = Pattern.compile("https?://[^\\s]+|[@#]\\w+");

    private Items() {
    }

    /** The icon of the "open on the service" menu entry. */
    public static int iconFor(FeedSection section) {
        // The section is not consulted, so every section gets the same icon.
        return R.drawable.feed_open;
    }

    /** The icon of the save menu entry: filled once the item is saved. */
    public static int saveIconFor(FeedSection section, boolean saved) {
        // The section is not consulted here either; only the saved flag chooses the icon.
        return saved ? R.drawable.feed_saved : R.drawable.feed_save;
    }

    /** The web address of an item (its page, else its page on the service), or null. */
    public static String urlFor(FeedItem2 item) {
        // Prefers the item's own url, then falls back to sourceUrl, and returns null only when
        // both are null.
        return item.url != null ? item.url.toString() : item.sourceUrl != null ? item.sourceUrl.toString() : null;
    }
}
