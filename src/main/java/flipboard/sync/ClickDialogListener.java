/*
 * A click listener that dismisses the owner's dialog through AppState.dismissDialog for any
 * button; the button index is ignored.
 */
package flipboard.sync;

import android.content.DialogInterface;

final class ClickDialogListener implements DialogInterface.OnClickListener {
    final AppState owner;
    
    ClickDialogListener(AppState owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppState.dismissDialog(owner);
    }
}
