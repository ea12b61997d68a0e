/*
 * Receives the result of sending one batch of read marks for FeedActivity, then releases the flag
 * that lets only one batch be in flight.
 */
package flipboard.activities;

import java.util.List;

import flipboard.json.EventParams;
import flipboard.model.FeedItem2;
import flipboard.sync.ResultCallback;

/**
 * The outcome of one batch of read marks. The sent marks leave the queue once the backend has
 * them (a failed batch stays queued for the next flush), and the next flush may run.
 */
final class MarkReadCallback implements ResultCallback {
    final FeedActivity activity;
    final List items;

    MarkReadCallback(FeedActivity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onSuccess(EventParams result) {
        // Only the items of this batch leave pendingMarks; marks queued after the batch was sent
        // stay for the next flush.
        for (Object o : items) {
            FeedItem2 item = (FeedItem2) o;
            activity.pendingMarks.remove(item.id, item);
        }
        // The flag is cleared before onMarksSent on both paths, so a flush started from there is
        // not blocked by this batch.
        activity.markingAsRead.set(false);
        activity.onMarksSent();
    }

    @Override
    public void onFailure(String message) {
        // The failed items are left in pendingMarks, so the count logged is the number that will
        // be sent again.
        activity.log.warn("mark as read failed, %d marks kept: %s", items.size(), message);
        activity.markingAsRead.set(false);
        activity.onMarksSent();
    }
}
