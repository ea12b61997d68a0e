/*
 * Dialog built from a resource through BaseDialog whose action does nothing; the host is only kept
 * in a field.
 */
package flipboard.activities;

import android.app.Activity;

import flipboard.gui.BaseDialog;

final class NoOpDialog extends BaseDialog {
    NoOpDialog(ActivityHost host, Activity activity, int res) {
        super(activity, res);
        this.host = host;
    }

    @Override
    public void onAction() {
    }

    final ActivityHost host;
}
