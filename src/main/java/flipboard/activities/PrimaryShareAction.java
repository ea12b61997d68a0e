/*
 * Runnable that posts the item through the section source, on the service named by the item's own
 * service field, in the activity's current section. The given ShareCallback receives the outcome.
 */
package flipboard.activities;

import flipboard.model.FeedItem2;
import flipboard.sync.SectionStore;

/** Share menu, the service's first option: shares the item on the service. */
final class PrimaryShareAction implements Runnable {
    final FeedActivity activity;
    final SectionStore store;
    final FeedItem2 item;
    final ShareCallback callback;

    PrimaryShareAction(FeedActivity activity, SectionStore store, FeedItem2 item, ShareCallback callback) {
        this.activity = activity;
        this.store = store;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The current section is read when the action runs, not when it is built.
        activity.appManager.getSectionSource().postItem(store, String.valueOf(item.service), activity.currentSection, item, callback);
    }
}
