package flipboard.gui;

import android.content.DialogInterface;

import flipboard.activities.FlipboardActivity;

/**
 * The dialog's negative button. It keeps the section and dismisses the dialog.
 */
final class DeleteCancelListener implements DialogInterface.OnClickListener {
    final DeleteButtonListener parent;
    DeleteCancelListener(DeleteButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ((FlipboardActivity) this.parent.container.getContext()).dismissDialogSafely(dialogInterface);
    }
}
