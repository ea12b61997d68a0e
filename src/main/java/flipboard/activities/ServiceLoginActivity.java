/*
 * Links one service account by username and password. onCreate resolves the service from the
 * "service" extra and wires the login button. onClick disables the button and hands the
 * credentials to the update manager, which answers through onSuccess or onFailure. Those callbacks
 * record the outcome in the volatile error field and post run to the main thread. run either ends
 * the screen with RESULT_OK or re-enables the button and shows the failure dialog.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.json.EventParams;
import flipboard.model.FeedSection;
import flipboard.sync.Account;
import flipboard.sync.UrlCallback;

/**
 * Links the account of a service (extra "service": its id) by username and password (xAuth). On
 * success the account is kept in the store and the screen ends with RESULT_OK; on failure the
 * server's message is shown.
 */
public class ServiceLoginActivity extends FlipboardActivity implements View.OnClickListener, UrlCallback, Runnable {
    FeedSection service;
    TextView usernameField;
    TextView passwordField;
    Button loginButton;
    /**
     * Written by the login callbacks and read in run on the main thread; null means success.
     */
    private volatile String error;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = appManager.getFeedSection(getIntent().getStringExtra("service"));
        // An unknown service ends the screen before the layout is set, so the view fields stay
        // null.
        if (service == null) {
            activitiesLog.warn("no service %s to log in to", getIntent().getStringExtra("service"));
            finish();
            return;
        }
        setContentView(R.layout.login);
        setTitle(getString(R.string.service_login_title, service.getDisplayName()));
        usernameField = (TextView) findViewById(R.id.email_field);
        passwordField = (TextView) findViewById(R.id.password_field);
        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        // Only logging in to an existing account is offered here, so the create-account button is
        // hidden.
        findViewById(R.id.login_create_button).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        String name = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // The name is trimmed but the password is taken as typed; if either is empty the tap does
        // nothing and shows no message.
        if (name.length() == 0 || password.length() == 0) {
            return;
        }
        // Disabled so a second tap cannot start another login while one is pending. Only the
        // failure path in run enables it again.
        loginButton.setEnabled(false);
        appManager.getUpdateManager().xAuthLogin(appManager.getSectionStore(), service, name, password, this);
    }

    /** The service accepted: its account is linked (Account.username holds the service id). */
    @Override
    public void onSuccess(EventParams result) {
        Account account = Account.fromReply(String.valueOf(service.id), result);
        appManager.getSectionStore().saveAccount(account);
        error = null;
        runOnUiThread(this);
    }

    @Override
    public void onFailure(String message) {
        // With no message from the server, the no-network text is shown instead.
        error = message != null ? message : getString(R.string.no_network);
        runOnUiThread(this);
    }

    @Override
    public void run() {
        if (error == null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        loginButton.setEnabled(true);
        // The dialog is titled with the service's name and carries the stored error text.
        showDialogSafely(new AlertDialog.Builder(this).setTitle(getString(R.string.service_login_failed, service.getDisplayName()))
                .setMessage(error).setPositiveButton(R.string.ok, null));
    }
}
