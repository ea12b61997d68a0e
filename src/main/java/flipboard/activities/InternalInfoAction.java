/*
 * Runnable that formats the item's id, type, service, section id, sort key, read and saved flags,
 * and the activity's current section into a dismissable dialog.
 */
package flipboard.activities;

import android.app.AlertDialog;

import flipboard.app.R;
import flipboard.model.FeedItem2;
import flipboard.util.Strings;

/** Item menu (debug, internal): the ids and flags the app keeps for the item and its section. */
final class InternalInfoAction implements Runnable {
    final FeedActivity activity;
    final FeedItem2 item;

    InternalInfoAction(FeedActivity activity, FeedItem2 item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // The section comes from the activity at the moment the action runs.
        String info = Strings.format("id: %s\ntype: %s\nservice: %s\nsectionId: %s\nsortKey: %s\nread: %s, saved: %s\nsection: %s",
                item.id, item.type, item.service, item.sectionId, item.sortKey, item.read, item.saved, activity.currentSection);
        new AlertDialog.Builder(activity).setMessage(info).setPositiveButton(R.string.ok, null).create().show();
    }
}
