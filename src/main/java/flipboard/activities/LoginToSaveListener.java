/*
 * Opens the log-in screen from the save dialog and, once the user comes back signed in, saves the
 * item through FeedActivity.applyToggle. onClick starts the login through
 * startActivityForResultWithCallback with request code 2 and this object as the callback. The
 * result therefore comes back to this same instance, with the section, item and description it
 * captured.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import flipboard.model.FeedItem2;
import flipboard.model.FeedSection;

/** The save dialog's log-in button: signs in (the app's own service) or links the service, then saves the item. */
final class LoginToSaveListener implements DialogInterface.OnClickListener, ActivityResultCallback {
    final FeedActivity activity;
    final FeedSection feedSection;
    final FeedItem2 item;
    final String description;

    LoginToSaveListener(FeedActivity activity, FeedSection feedSection, FeedItem2 item, String description) {
        this.activity = activity;
        this.feedSection = feedSection;
        this.item = item;
        this.description = description;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The section key picks the screen: the key "flipboard" goes to LoginActivity and any
        // other key to ServiceLoginActivity. Both get the key as the "service" extra.
        activity.startActivityForResultWithCallback(new Intent(activity, "flipboard".equals(feedSection.key.toString()) ? LoginActivity.class : ServiceLoginActivity.class).putExtra("service", feedSection.key.toString()), 2, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // applyToggle is called with true only for RESULT_OK, so a cancelled or failed login
            // saves nothing.
            activity.applyToggle(feedSection, item, description, true);
        }
        // The menu is refreshed for every result, a cancelled login included, so the save entry
        // always matches the item's state.
        activity.invalidateOptionsMenu();
    }
}
