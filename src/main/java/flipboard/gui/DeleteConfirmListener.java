/*
 * Handles the confirm button of the delete dialog built around a DeleteButtonListener, and reaches
 * the tile container through that listener.
 */
package flipboard.gui;

import android.content.DialogInterface;

import flipboard.activities.FlipboardActivity;
import flipboard.sync.AppState;

/**
 * The dialog's positive button. It removes the container's section, then dismisses the dialog.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteButtonListener parent;
    DeleteConfirmListener(DeleteButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both steps go through parent.container, whose section must be set and whose context must
        // be a FlipboardActivity.
        AppState.instance.removeSection(this.parent.container.section.sectionId);
        ((FlipboardActivity) this.parent.container.getContext()).dismissDialogSafely(dialogInterface);
    }
}
