/*
 * Text watcher on a reply input that, after each edit, updates a remaining-character counter in
 * limited mode and enables the send button only for non-empty text within the limit.
 */
package flipboard.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import flipboard.app.R;
import flipboard.gui.ItemTextView;

final class CharCounterWatcher implements TextWatcher {
    CharCounterWatcher(SocialCardInputClickListener listener, boolean isTwitter, ItemTextView charsRemaining, Button sendButton) {
        this.listener = listener;
        this.isTwitter = isTwitter;
        this.counter = charsRemaining;
        this.button = sendButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean lengthOk = true;
        if (isTwitter) {
            // Twitter replies are limited to 140 characters
            int remaining = 140 - listener.input.getText().length();
            counter.setText(String.valueOf(remaining));
            lengthOk = (remaining >= 0);
            counter.setTextColor(listener.activity.getResources().getColor(lengthOk ? R.color.charCountNormal : R.color.charCountOverLimit));
        }

        // Empty text disables sending even when no length limit applies.
        button.setEnabled(lengthOk && listener.input.getText().length() > 0);
    }

    final boolean isTwitter;
    final ItemTextView counter;
    final Button button;
    final SocialCardInputClickListener listener;
}
