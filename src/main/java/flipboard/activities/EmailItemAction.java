/*
 * Runnable that starts a send intent with the item's title as the subject, and the title, a blank
 * line and the item's address as the body.
 */
package flipboard.activities;

import android.content.Intent;

import flipboard.model.FeedItem2;
import flipboard.util.Items;
import flipboard.util.Strings;

/** Item menu: writes an email with the item's title and web address. */
final class EmailItemAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;

    EmailItemAction(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        String title = item.getTitle();
        // The message/rfc822 type narrows the chooser to email apps.
        activity.startActivity(new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, Strings.format("%s\n\n%s", title, Items.urlFor(item))));
    }
}
