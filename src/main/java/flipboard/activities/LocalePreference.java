/*
 * Settings row that opens a dialog when clicked and labels itself with the stored
 * "locale_override" string, or with a system-provided note when none is stored.
 */
package flipboard.activities;

final class LocalePreference extends SettingsItem {
    LocalePreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.showDialog(8);
    }

    @Override
    public String getLabel() {
        String label;
        if (activity.preferences.getString("locale_override", null) == null) {
            label = "Locale: System Provided";
        }
        else {
            label = "Locale Override: " + activity.preferences.getString("locale_override", null);
        }

        return label;
    }
}
