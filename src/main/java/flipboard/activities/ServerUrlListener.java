/*
 * Dialog button handler that saves the edited server base URL under "server_baseurl", sets the
 * activity's serverUrlChanged flag and refreshes the settings list.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.widget.EditText;

final class ServerUrlListener implements DialogInterface.OnClickListener {
    ServerUrlListener(SettingsActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Spaces are removed and an empty result falls back to the default server URL; the final
        // value goes back into the field so it matches what is stored.
        String url = input.getText().toString().replace(" ", "");
        if (url.length() == 0) {
            url = SettingsActivity.defaultServerUrl;
        }
        input.setText(url);
        activity.preferences.edit().putString("server_baseurl", url).commit();
        activity.serverUrlChanged = true;
        activity.adapter.notifyDataSetChanged();
    }

    final SettingsActivity activity;
    final EditText input;
}
