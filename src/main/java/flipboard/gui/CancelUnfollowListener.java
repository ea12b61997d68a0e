/*
 * Negative button of the unfollow dialog: re-adds a section under the key to the section store,
 * then dismisses the dialog through the page's activity.
 */
package flipboard.gui;

import android.content.DialogInterface;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedSection;
import flipboard.sync.AppState;
import flipboard.sync.Section;

/**
 * The unfollow dialog's negative button: the service's section (its id is the service's) comes
 * back.
 */
final class CancelUnfollowListener implements DialogInterface.OnClickListener {
    final ContentDrawerView page;
    final String key;

    CancelUnfollowListener(ContentDrawerView page, String key) {
        this.page = page;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FeedSection service = AppState.instance.getFeedSection(key);
        // The name and image come from the feed section for the key. When there is none, the key
        // doubles as the display name and no image is given.
        AppState.instance.getSectionStore().addSection(new Section(key, service != null ? service.getDisplayName() : key, key,
                service != null ? service.imageUrl : null), true);
        ((FlipboardActivity) page.getContext()).dismissDialogSafely(dialog);
    }
}
