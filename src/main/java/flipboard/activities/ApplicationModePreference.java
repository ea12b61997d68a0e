/*
 * Settings row that opens a dialog when clicked and labels itself with the stored application
 * mode, turning values 0 and 1 into localized names.
 */
package flipboard.activities;

import flipboard.app.R;

final class ApplicationModePreference extends SettingsItem {
    ApplicationModePreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.showDialog(2);
    }

    @Override
    public String getLabel() {
        // Any stored value other than 0 or 1 keeps this fallback text in the label.
        String mode = "Unknown";
        switch (activity.preferences.getInt("application_mode", 0)) {
            case 0: {
                mode = activity.getString(R.string.applicationModeDefault);
                break;
            }

            case 1: {
                mode = activity.getString(R.string.applicationModeAlternate);
                break;
            }
        }
        return activity.getString(R.string.applicationModeLabel, mode);
    }
}
