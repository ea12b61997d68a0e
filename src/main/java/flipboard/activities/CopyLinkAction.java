/*
 * Runnable that resolves the item's web address and, when there is one, sets it as the clipboard's
 * plain text, labeled with the item's title, then confirms with a toast.
 */
package flipboard.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import flipboard.app.R;
import flipboard.gui.MessageHelper;
import flipboard.model.FeedItem2;
import flipboard.util.Items;

/** Item menu: puts the item's web address on the clipboard. */
final class CopyLinkAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;

    CopyLinkAction(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        String url = Items.urlFor(item);
        // Without an address nothing is copied and no toast appears.
        if (url != null) {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(item.getTitle(), url));
            MessageHelper.showToast(activity, activity.getString(R.string.feed_link_copied));
        }
    }
}
