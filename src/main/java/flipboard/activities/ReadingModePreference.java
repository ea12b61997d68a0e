/*
 * Settings row that opens a dialog when clicked and labels itself with the localized reading-mode
 * title followed by the current mode's name.
 */
package flipboard.activities;

import flipboard.app.R;
import flipboard.util.Strings;

final class ReadingModePreference extends SettingsItem {
    ReadingModePreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.showDialog(5);
    }

    @Override
    public String getLabel() {
        int mode = activity.getReadingMode();
        // A negative mode from getReadingMode shows "?" instead of indexing readingModes.
        String label = mode >= 0 ? activity.readingModes[mode] : "?";
        return Strings.format("%s: %s", activity.getString(R.string.readingModeLabel), label);
    }
}
