/*
 * A cancel listener that dismisses the owner's dialog through AppState.dismissDialog whenever the
 * dialog is cancelled.
 */
package flipboard.sync;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
    final AppState owner;
    
    CancelDialogListener(AppState owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        AppState.dismissDialog(owner);
    }
}
