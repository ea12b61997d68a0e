/*
 * Wraps sharing one item as a Runnable, so a menu can run it later; run only calls the activity's
 * shareItem.
 */
package flipboard.activities;

import flipboard.model.FeedItem2;

/** Item menu: shares the item through its service. */
final class ShareItemAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;

    ShareItemAction(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.shareItem(item);
    }
}
