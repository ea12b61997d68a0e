/*
 * An IOException that carries the item it concerns, with the item's text as its message.
 */
package flipboard.sync;

import java.io.IOException;

import flipboard.model.FeedItem;

public final class ItemException extends IOException {
    public final FeedItem item;

    public ItemException(FeedItem item) {
        super(item.toString());
        assert item != null;
        this.item = item;
    }
}
