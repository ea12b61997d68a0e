/*
 * Runnable for the share menu that hands the item to FeedActivity.startCompose.
 */
package flipboard.activities;

import flipboard.model.FeedItem2;

/** Share menu, the service's second option: writes about the item (ComposeActivity). */
final class SecondaryShareAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;

    SecondaryShareAction(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.startCompose(item);
    }
}
