/*
 * Login screen: a single LoginTextWatcher watches both the email and password fields, and the
 * login button starts disabled. The login and create-account buttons each get their own
 * LoginClickListener. The help text is HTML with working links, and the keyboard opens with the
 * screen.
 */
package flipboard.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.Settings;

public class LoginActivity extends FlipboardActivity {
    TextView emailField;
    TextView passwordField;
    Button loginButton;
    flipboard.util.Observer loginManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        loginButton = (Button) findViewById(R.id.login_button);

        final LoginTextWatcher textWatcher = new LoginTextWatcher(this);

        emailField = (TextView) findViewById(R.id.email_field);
        emailField.addTextChangedListener(textWatcher);

        passwordField = (TextView) findViewById(R.id.password_field);
        passwordField.addTextChangedListener(textWatcher);

        // Starts disabled; only the shared watcher is wired to react to typing in either field.
        loginButton.setEnabled(false);

        final TextView forgotPasswordTextView = (TextView) findViewById(R.id.login_help);

        Settings settings = appManager.getSettings();
        final CharSequence text = Html.fromHtml(getResources().getString(R.string.login_help).replace("flipboard://showHelp", (settings.helpUrl != null)? settings.helpUrl.toString() : ""));
        forgotPasswordTextView.setText(text);
        // LinkMovementMethod is what makes the links in the HTML text respond to taps.
        forgotPasswordTextView.setMovementMethod(LinkMovementMethod.getInstance());

        loginButton.setOnClickListener(new LoginClickListener(this));
        findViewById(R.id.login_create_button).setOnClickListener(new LoginClickListener(this));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean onSearchRequested() {
        return true;
    }
}
