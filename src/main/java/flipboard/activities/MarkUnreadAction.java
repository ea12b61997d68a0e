/*
 * Runs from the item menu. It first flips the item to unread locally, then asks the section source
 * to mark it unread on the backend, and takes the outcome itself as the callback.
 */
package flipboard.activities;

import java.util.ArrayList;
import java.util.List;

import flipboard.json.EventParams;
import flipboard.model.FeedItem2;
import flipboard.sync.ResultCallback;

/** Item menu: marks a read item unread, here and on the backend. */
final class MarkUnreadAction implements Runnable, ResultCallback {
    final FeedActivity activity;
    final FeedItem2 item;

    MarkUnreadAction(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        item.read = false;
        // Dropping the item's queued read mark keeps the next flush from marking it read again on
        // the backend.
        activity.pendingMarks.remove(item.id);
        activity.currentSection.setTocChanged(true);
        // markUnread takes a list, so the single item is wrapped in a one-element list.
        List items = new ArrayList();
        items.add(item);
        activity.appManager.getSectionSource().markUnread(activity.appManager.getSectionStore(), activity.currentSection.sectionId, items, this);
    }

    @Override
    public void onSuccess(EventParams result) {
        // afterItemAction runs only once the backend has confirmed the change.
        activity.afterItemAction(item);
    }

    /** The backend still has it read, so it stays read here too. */
    @Override
    public void onFailure(String message) {
        activity.log.warn("mark unread failed: %s", message);
        item.read = true;
    }
}
