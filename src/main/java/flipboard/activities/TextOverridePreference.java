/*
 * Settings row that opens a dialog when clicked; its label shows the textOverrideModes entry at
 * the stored "text_override_mode", using index 0 when nothing is stored.
 */
package flipboard.activities;

import flipboard.util.Strings;

final class TextOverridePreference extends SettingsItem {
    TextOverridePreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.showDialog(6);
    }

    @Override
    public String getLabel() {
        int mode = activity.preferences.getInt("text_override_mode", 0);
        return Strings.format("Text override mode: %s", activity.textOverrideModes[mode]);
    }
}
