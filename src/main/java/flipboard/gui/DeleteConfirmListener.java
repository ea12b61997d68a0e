package flipboard.gui;

import android.content.DialogInterface;

import flipboard.activities.FlipboardActivity;

/**
 * The dialog's positive button. It dismisses the dialog through the activity.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final TileLongClickListener parent;
    DeleteConfirmListener(TileLongClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ((FlipboardActivity) this.parent.container.getContext()).dismissDialogSafely(dialogInterface);
    }
}
