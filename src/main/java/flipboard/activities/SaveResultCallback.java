/*
 * Callback for a save or unsave request that is also its own Runnable. Both outcomes post it
 * through appManager, so the menu refresh always runs from that post.
 */
package flipboard.activities;

import flipboard.app.R;
import flipboard.gui.MessageHelper;
import flipboard.json.EventParams;
import flipboard.model.FeedItem2;
import flipboard.sync.ResultCallback;
import flipboard.util.Strings;

/** The outcome of saving or unsaving; the menu then shows the item's state. */
final class SaveResultCallback implements ResultCallback, Runnable {
    final FeedActivity activity;
    final boolean save;
    final String description;

    SaveResultCallback(FeedActivity activity, boolean save, String description) {
        this.activity = activity;
        this.save = save;
        this.description = description;
    }

    @Override
    public void onSuccess(EventParams result) {
        activity.appManager.post(this);
    }

    /** The item saved is the one shown (the section's newest): it gets its old flag back. */
    @Override
    public void onFailure(String message) {
        // With no current section or no newest item there is nothing to roll back, but the failure
        // message is still shown.
        FeedItem2 item = activity.currentSection == null ? null : activity.currentSection.getNewestItem();
        if (item != null) {
            // save says which way the request went, so !save restores the flag it had before; a
            // failed save leaves the item unsaved.
            item.getSourceItem().setSaved(!save);
        }
        // feed_action_failed is filled with the action description and the backend's message.
        MessageHelper.showMessage(activity, Strings.format(activity.getString(R.string.feed_action_failed), description, message));
        activity.appManager.post(this);
    }

    @Override
    public void run() {
        activity.invalidateOptionsMenu();
    }
}
