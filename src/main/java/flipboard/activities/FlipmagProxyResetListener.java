/*
 * Button handler that puts the default proxy URL back into both the edit field and the
 * "flipmag_proxy_server" preference, then refreshes the settings list so its label updates.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.widget.EditText;

final class FlipmagProxyResetListener implements DialogInterface.OnClickListener {
    FlipmagProxyResetListener(SettingsActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        input.setText(SettingsActivity.defaultProxyUrl);
        activity.preferences.edit().putString("flipmag_proxy_server", SettingsActivity.defaultProxyUrl).commit();
        activity.adapter.notifyDataSetChanged();
    }

    final SettingsActivity activity;
    final EditText input;
}
