/*
 * Makes a stretch of an item's text clickable: a tap hands the span's link to the activity's
 * openLink and passes the span itself as the link's source.
 */
package flipboard.activities;

import android.text.style.ClickableSpan;
import android.view.View;

import flipboard.gui.LinkSource;
import flipboard.model.Link;

/** A link the item names in its text ("textLink"): offers the link menu. */
final class TextLinkSpan extends ClickableSpan implements LinkSource {
    final FeedActivity activity;
    final Link link;

    TextLinkSpan(FeedActivity activity, Link link) {
        this.activity = activity;
        this.link = link;
    }

    @Override
    public void onClick(View widget) {
        activity.openLink(link, this);
    }
}
