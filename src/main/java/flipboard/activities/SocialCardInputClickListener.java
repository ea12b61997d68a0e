/*
 * Click handler for a reply input that, on a tap while the input is empty, shows the send button
 * and attaches a fresh CharCounterWatcher; in limited mode it also shows the counter and pre-fills
 * the default reply text.
 */
package flipboard.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import flipboard.app.R;
import flipboard.gui.ItemTextView;

final class SocialCardInputClickListener implements View.OnClickListener {
    SocialCardInputClickListener(SocialCardActivity activity, EditText input) {
        this.activity = activity;
        this.input    = input;
    }

    @Override
    public void onClick(View v) {
        // Limited mode applies only when the account username equals "twitter", ignoring case.
        boolean isTwitter = "twitter".equalsIgnoreCase(activity.socialAccount.username);
        // Taps on other views, or on an input that already holds text, change nothing.
        if ((v == input) && (input.getText().length() == 0)) {
            final ItemTextView charsRemaining = (ItemTextView)activity.findViewById(R.id.charsRemaining);
            if (isTwitter) {
                charsRemaining.setVisibility(View.VISIBLE);
            }
            Button sendButton = (Button)activity.findViewById(R.id.sendButton);
            sendButton.setVisibility(View.VISIBLE);

            // The watcher of an earlier tap is replaced, so each edit is counted once.
            input.removeTextChangedListener(watcher);
            watcher = new CharCounterWatcher(this, isTwitter, charsRemaining, sendButton);
            input.addTextChangedListener(watcher);
            if (isTwitter) {
                String initialText = activity.getDefaultReplyText();
                // Setting the text triggers the new watcher, so the counter and button reflect the
                // pre-filled text at once; the cursor then goes to its end.
                input.setText(initialText);
                input.setSelection(initialText.length());
            }
        }
    }

    final EditText input;
    final SocialCardActivity activity;
    CharCounterWatcher watcher;
}
