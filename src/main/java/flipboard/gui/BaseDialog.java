/*
 * Alert builder with a message from a string resource and an OK button. The builder is the
 * button's own listener, so OK calls onAction, which each subclass supplies.
 */
package flipboard.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import flipboard.app.R;

/**
 * A message dialog (the string res) with an OK button that runs the subclass's onAction. Shown
 * through FlipboardActivity.showDialogSafely like the other builders.
 */
public abstract class BaseDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    protected BaseDialog(Activity activity, int res) {
        super(activity);
        setMessage(res);
        setPositiveButton(R.string.ok, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onAction();
    }

    public abstract void onAction();
}
