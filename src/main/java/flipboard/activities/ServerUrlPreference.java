/*
 * Settings row that opens a dialog when clicked and fills its localized label with the stored
 * server base URL, or with the default URL when none is stored.
 */
package flipboard.activities;

import flipboard.app.R;
import flipboard.util.Strings;

final class ServerUrlPreference extends SettingsItem {
    ServerUrlPreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.showDialog(3);
    }

    @Override
    public String getLabel() {
        return Strings.format(activity.getString(R.string.serverUrlLabel),
            activity.preferences.getString("server_baseurl", SettingsActivity.defaultServerUrl));
    }
}
