/*
 * On every edit, recomputes whether both fields have text and sets both buttons' enabled state to
 * match. update is static so the login listener can reapply it after a failure.
 */
package flipboard.activities;

import android.text.Editable;
import android.text.TextWatcher;

import flipboard.app.R;

/**
 * Enables the login screen's buttons (log in, create account) only while both the email and the
 * password are filled in.
 */
final class LoginTextWatcher implements TextWatcher {
    final LoginActivity activity;

    LoginTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        update(activity);
    }

    static void update(LoginActivity activity) {
        // E.g. an email with an empty password disables both buttons; typing one character of
        // password enables them.
        boolean filled = activity.emailField.length() > 0 && activity.passwordField.length() > 0;
        activity.loginButton.setEnabled(filled);
        activity.findViewById(R.id.login_create_button).setEnabled(filled);
    }
}
