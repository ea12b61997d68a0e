/*
 * Receives the result of sharing one item on a feed section's service. On success it shows a
 * message naming the service and lets the activity finish its handling of the item; on error it
 * shows the service's message unchanged.
 */
package flipboard.activities;

import flipboard.app.R;
import flipboard.gui.MessageHelper;
import flipboard.json.EventParams;
import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;
import flipboard.sync.ShareListener;
import flipboard.util.Strings;

/** The outcome of sharing an item on its service. */
final class ShareCallback implements ShareListener {
    final FeedActivity activity;
    final FeedItem2 item;
    final FeedSection feedSection;

    ShareCallback(FeedActivity activity, FeedItem2 item, FeedSection feedSection) {
        this.activity = activity;
        this.item = item;
        this.feedSection = feedSection;
    }

    @Override
    public void onSuccess(EventParams result) {
        // The feed_shared template is filled with the section's display name.
        MessageHelper.showMessage(activity, Strings.format(activity.getString(R.string.feed_shared), feedSection.getDisplayName()));
        // Lets the activity do what follows an item action, for the shared item.
        activity.afterItemAction(item);
    }

    @Override
    public void onError(String message) {
        MessageHelper.showMessage(activity, message);
    }
}
