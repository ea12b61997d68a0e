/*
 * Runnable for the item menu that looks up the item's web address through Items.urlFor and opens
 * it with an ACTION_VIEW intent.
 */
package flipboard.activities;

import android.content.Intent;
import android.net.Uri;

import flipboard.model.FeedItem2;
import flipboard.util.Items;

/** Item menu: opens the item's web address in the browser. */
final class ViewOnWebAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;

    ViewOnWebAction(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        String url = Items.urlFor(item);
        // An item with no address does nothing, and no intent is started.
        if (url != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
