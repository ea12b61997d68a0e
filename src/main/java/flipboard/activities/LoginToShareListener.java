/*
 * Starts a login from the share dialog. Before that, it leaves the item on FeedActivity and the
 * section key on the section store, so the post can follow the login.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;

import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;

/**
 * The share dialog's log-in button: logs in to the service (request 1), and FeedActivity then
 * posts the item to it (pendingItem to the store's pending section).
 */
final class LoginToShareListener implements DialogInterface.OnClickListener {
    final FeedActivity activity;
    final FeedSection feedSection;
    final FeedItem2 item;

    LoginToShareListener(FeedActivity activity, FeedSection feedSection, FeedItem2 item) {
        this.activity = activity;
        this.feedSection = feedSection;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String service = feedSection.key.toString();
        // Both pending values must be set before the login starts, because the result of request 1
        // arrives in FeedActivity and this listener is not a callback for it.
        activity.pendingItem = item;
        activity.appManager.getSectionStore().pendingSectionId = service;
        // The screen is chosen as in the save dialog: "flipboard" opens LoginActivity and other
        // keys open ServiceLoginActivity.
        activity.startActivityForResult(new Intent(activity, "flipboard".equals(service) ? LoginActivity.class : ServiceLoginActivity.class).putExtra("service", service), 1);
    }
}
