/*
 * On a tap, reads the two fields, disables both buttons and starts a login or an account creation
 * through the update manager, with itself as the listener. The server's answer sets error (null on
 * success) and schedules run on the main thread. run either ends the screen with a result chosen
 * by the calling activity, or re-enables the buttons and shows the failure in a dialog.
 */
package flipboard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.view.View;

import flipboard.app.R;
import flipboard.json.EventParams;
import flipboard.sync.AccountListener;

/**
 * The login screen's buttons: signs in with the email (or username) and password, or creates an
 * account with them. The server's reply comes back on the task's thread and is handled on the main
 * thread: on success the screen ends (57 ends the first run that opened it, else RESULT_OK), on
 * failure the server's message is shown.
 */
final class LoginClickListener implements View.OnClickListener, AccountListener, Runnable {
    final LoginActivity activity;
    private boolean create;
    private String error;

    LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String name = activity.emailField.getText().toString().trim();
        String password = activity.passwordField.getText().toString();
        // The name is trimmed but the watcher checks the raw length, so a name of only spaces
        // leaves enabled buttons that do nothing.
        if (name.length() == 0 || password.length() == 0) {
            return;
        }
        // Both buttons stay disabled while the request is out, so a second tap cannot start
        // another one.
        activity.loginButton.setEnabled(false);
        activity.findViewById(R.id.login_create_button).setEnabled(false);
        // The flag is kept for the reply, which chooses the state handling and the error dialog's
        // title by it.
        create = v.getId() == R.id.login_create_button;
        if (create) {
            // The name typed is both the username and the email of the new account.
            activity.appManager.getUpdateManager().createAccount(activity.appManager.getSectionStore(), name, password, name, null, null, this);
        } else {
            activity.appManager.getUpdateManager().login(activity.appManager.getSectionStore(), name, password, false, this);
        }
    }

    @Override
    public void onSuccess(EventParams result) {
        FlipboardActivity.activitiesLog.info("signed in as %s", result.get("username"));
        // The store has the new user id: a new account gets the local state (sections...), a
        // sign-in takes the server's, whatever its revision (a put would overwrite it).
        if (create) {
            activity.appManager.getSectionStore().saveState();
        } else {
            activity.appManager.getSectionStore().setRevision(Integer.MAX_VALUE);
        }
        // Cleared so that a failure from an earlier try does not send run down the error path.
        error = null;
        activity.runOnUiThread(this);
    }

    @Override
    public void onFailure(String message) {
        // A null message is shown as the no-network text, so the dialog always has a message.
        error = message != null ? message : activity.getString(R.string.no_network);
        activity.runOnUiThread(this);
    }

    @Override
    public void run() {
        if (error == null) {
            // getCallingActivity is only set when this screen was started for a result.
            ComponentName caller = activity.getCallingActivity();
            boolean firstRun = caller != null && caller.getClassName().equals(FirstRunActivity.class.getName());
            activity.setResult(firstRun ? 57 : Activity.RESULT_OK);
            activity.finish();
        } else {
            // Re-enables the buttons from the current field contents before showing the error.
            LoginTextWatcher.update(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(create ? R.string.create_account_failed_title : R.string.login_failed_title);
            builder.setMessage(error);
            builder.setPositiveButton(R.string.ok, null);
            activity.showDialogSafely(builder);
        }
    }
}
