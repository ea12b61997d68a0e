/*
 * Supplies the small home-screen widget's layouts to FlipboardWidget: its own full layout and the
 * compact layout shared with the medium widget. Night mode is always on, and a redundant title is
 * never moved to the subtitle.
 */
package flipboard.widget;

import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * The small widget: the item's image fills it, with the text over the image's lower edge.
 */
public final class FlipboardWidgetSmall extends FlipboardWidget {
    @Override RemoteViews createLayout(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_small);
    }

    /**
     * Uses the same compact layout resource as FlipboardWidgetMedium.
     */
    @Override RemoteViews createCompactLayout(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_compact);
    }

    /** Dark background with light text. */
    @Override boolean isNightMode() {
        return true;
    }

    /** Its one-line subtitle is too short to take the title's text. */
    @Override boolean isTitleRedundant() {
        return false;
    }
}
