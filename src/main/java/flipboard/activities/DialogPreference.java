/*
 * Settings row whose click shows the dialog with its id, and whose label formats the matching
 * stored preference into a string.
 */
package flipboard.activities;

import flipboard.app.R;

/**
 * Settings row for the dialogs that have no row class of their own (flip orientation, font size,
 * volume flip delay, magazine proxy); its label shows the stored value.
 */
final class DialogPreference extends SettingsItem {
    DialogPreference(SettingsActivity activity, int dialogId) {
        super(activity, null);
        this.dialogId = dialogId;
    }

    @Override
    public void onItemClick() {
        activity.showDialog(dialogId);
    }

    @Override
    public String getLabel() {
        switch (dialogId) {
            case SettingsActivity.DIALOG_FLIP_ORIENTATION:
                // The stored value is an index into flipOrientations, 0 when unset.
                return activity.getString(R.string.settings_flip_orientation,
                    activity.flipOrientations[activity.preferences.getInt("flip_orientation", 0)]);
            case SettingsActivity.DIALOG_FONT_SIZE:
                // When unset, falls back to the third entry of fontSizes, the same middle size
                // DetailActivity uses.
                return activity.getString(R.string.settings_font_size, activity.preferences.getInt("font_size", activity.fontSizes[2]));
            case SettingsActivity.DIALOG_VOLUME_FLIP_DELAY:
                return activity.getString(R.string.settings_volume_flip_delay, activity.preferences.getInt("volume_flip_delay", activity.volumeFlipDelays[0]));
            // Every other id, the proxy dialog's included, shows the proxy server, or
            // defaultProxyUrl when unset.
            default:
                return activity.getString(R.string.settings_proxy, activity.preferences.getString("flipmag_proxy_server", SettingsActivity.defaultProxyUrl));
        }
    }

    final int dialogId;
}
