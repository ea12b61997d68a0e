/*
 * Runnable that shows a dialog titled with the item's toString and holding the item's JSON
 * serialization.
 */
package flipboard.activities;

import android.app.AlertDialog;

import flipboard.app.R;
import flipboard.json.JsonSerializer;
import flipboard.model.FeedItem2;

/** Item menu (debug): shows the item as its JSON. */
final class DebugItemAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;

    DebugItemAction(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // The OK button has no listener; it only dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle(item.toString()).setMessage(JsonSerializer.toJson(item)).setPositiveButton(R.string.ok, null).create().show();
    }
}
