/*
 * Button handler that restores the default server URL in both the edit field and "server_baseurl",
 * sets serverUrlChanged even if the URL was already the default, and refreshes the list.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.widget.EditText;

final class ServerUrlResetListener implements DialogInterface.OnClickListener {
    ServerUrlResetListener(SettingsActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        input.setText(SettingsActivity.defaultServerUrl);
        activity.preferences.edit().putString("server_baseurl", SettingsActivity.defaultServerUrl).commit();
        activity.serverUrlChanged = true;
        activity.adapter.notifyDataSetChanged();
    }

    final SettingsActivity activity;
    final EditText input;
}
