/*
 * Runnable for the item menu that opens the item's detail in the activity's current section, which
 * is read when the action runs rather than when it is built.
 */
package flipboard.activities;

import flipboard.model.FeedItem2;

/** Item menu: opens the item's detail. */
final class OpenItemAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;

    OpenItemAction(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.openDetail(item, activity.currentSection);
    }
}
