/*
 * Shows the user how posting a pending item went. On success it also clears the store's pending
 * section, so that section no longer counts as waiting for a post.
 */
package flipboard.activities;

import flipboard.app.R;
import flipboard.gui.MessageHelper;
import flipboard.json.EventParams;
import flipboard.model.FeedItem2;
import flipboard.sync.SectionStore;
import flipboard.sync.ShareListener;
import flipboard.util.Strings;

/** The outcome of posting an item to the section the user logged in for; that post is then done. */
final class PostItemCallback implements ShareListener {
    final FeedActivity activity;
    final String displayName;
    final String sectionId;
    final FeedItem2 item;

    PostItemCallback(FeedActivity activity, String displayName, String sectionId, FeedItem2 item) {
        this.activity = activity;
        this.displayName = displayName;
        this.sectionId = sectionId;
        this.item = item;
    }

    @Override
    public void onSuccess(EventParams result) {
        SectionStore store = activity.appManager.getSectionStore();
        // The pending section is cleared only if it still names this section, so a newer pending
        // login for another section is left alone.
        if (sectionId.equals(store.pendingSectionId)) {
            store.pendingSectionId = null;
        }
        // displayName fills the feed_posted text through Strings.format.
        MessageHelper.showMessage(activity, Strings.format(activity.getString(R.string.feed_posted), displayName));
    }

    @Override
    public void onError(String message) {
        // On error the pending section stays set and the message is shown as received.
        MessageHelper.showMessage(activity, message);
    }
}
