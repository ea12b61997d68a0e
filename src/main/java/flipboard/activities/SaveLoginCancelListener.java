/*
 * Handles both the cancel button and a dismissed save dialog by clearing the item's saved flag and
 * refreshing the options menu.
 */
package flipboard.activities;

import android.content.DialogInterface;

import flipboard.model.FeedItem2;

/** The save dialog's cancel button, and its dismissal: the item stays unsaved. */
final class SaveLoginCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final FeedActivity activity;
    final FeedItem2 item;

    SaveLoginCancelListener(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button delegates to onCancel so that both ways out undo the save in the same way.
        onCancel(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        item.setSaved(false);
        activity.invalidateOptionsMenu();
    }
}
