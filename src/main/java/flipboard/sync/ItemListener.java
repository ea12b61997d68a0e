/*
 * Callbacks for a new item, an updated item, a failure, and an item appearing or disappearing.
 */
package flipboard.sync;

import flipboard.model.FeedItem2;

public interface ItemListener {
    void onItem(FeedItem2 item);

    void onItemUpdated(FeedItem2 oldItem, boolean flag);

    void onFailure(Exception e);

    void onItemChanged(FeedItem2 page, boolean appeared);
}
