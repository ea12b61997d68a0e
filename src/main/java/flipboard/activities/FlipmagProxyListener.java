/*
 * Dialog button handler that saves the edited proxy address as "flipmag_proxy_server" and
 * refreshes the settings list.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.widget.EditText;

final class FlipmagProxyListener implements DialogInterface.OnClickListener {
    FlipmagProxyListener(SettingsActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every space is stripped, so " a b " becomes "ab"; blank input falls back to the default
        // proxy URL, and the cleaned value is written back into the field.
        String url = input.getText().toString().replace(" ", "");
        if (url.length() == 0) {
            url = SettingsActivity.defaultProxyUrl;
        }
        input.setText(url);
        activity.preferences.edit().putString("flipmag_proxy_server", url).commit();
        activity.adapter.notifyDataSetChanged();
    }

    final SettingsActivity activity;
    final EditText input;
}
