/*
 * Supplies the medium home-screen widget's layouts to FlipboardWidget: a full layout, plus a
 * compact layout that it shares with the small widget. It also gives fixed answers for night mode
 * and for moving a redundant title into the subtitle.
 */
package flipboard.widget;

import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * The medium widget: the item's image on the left, title, author and time on the right.
 */
public final class FlipboardWidgetMedium extends FlipboardWidget {
    @Override RemoteViews createLayout(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_medium);
    }

    /**
     * Uses the same compact layout resource as FlipboardWidgetSmall.
     */
    @Override RemoteViews createCompactLayout(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_compact);
    }

    /** Dark background with light text. */
    @Override boolean isNightMode() {
        return true;
    }

    /** A title that only repeats the share's text moves to the two-line subtitle. */
    @Override boolean isTitleRedundant() {
        return true;
    }
}
