/*
 * Dialog click handler that asks the section source to follow the item's author in the given
 * section. It reports the result through its own ResultCallback methods, as a message naming the
 * author or as the failure text.
 */
package flipboard.activities;

import android.content.DialogInterface;

import flipboard.app.R;
import flipboard.gui.MessageHelper;
import flipboard.json.EventParams;
import flipboard.model.FeedItem2;
import flipboard.sync.ResultCallback;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;
import flipboard.util.Strings;

/** The follow dialog's positive button: follows the item's author on its service. */
final class FollowConfirmListener implements DialogInterface.OnClickListener, ResultCallback {
    final FeedActivity activity;
    final SectionStore store;
    final FeedItem2 item;
    final Section section;

    FollowConfirmListener(FeedActivity activity, SectionStore store, FeedItem2 item, Section section) {
        this.activity = activity;
        this.store = store;
        this.item = item;
        this.section = section;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The item made from a link names its author by username only.
        if (item.authorUsername == null) {
            // This changes the shared item, so later uses of it see the username too.
            item.authorUsername = item.author;
        }
        activity.appManager.getSectionSource().follow(store, section, item, this);
    }

    @Override
    public void onSuccess(EventParams result) {
        MessageHelper.showMessage(activity, Strings.format(activity.getString(R.string.feed_followed), item.author));
    }

    @Override
    public void onFailure(String message) {
        MessageHelper.showMessage(activity, message);
    }
}
