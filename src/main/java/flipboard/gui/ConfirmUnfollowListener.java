/*
 * Positive button of the unfollow dialog. It only dismisses the dialog through the page's activity
 * and leaves the store as it is.
 */
package flipboard.gui;

import android.content.DialogInterface;

import flipboard.activities.FlipboardActivity;

/**
 * The unfollow dialog's positive button: the section stays removed.
 */
final class ConfirmUnfollowListener implements DialogInterface.OnClickListener {
    final ContentDrawerView page;

    ConfirmUnfollowListener(ContentDrawerView page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ((FlipboardActivity) page.getContext()).dismissDialogSafely(dialog);
    }
}
