/*
 * Settings row that opens a dialog when clicked; its label only reports whether
 * "location_override" is stored, naming the same fixed region whatever the stored value is.
 */
package flipboard.activities;

final class LocationOverridePreference extends SettingsItem {
    LocationOverridePreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.showDialog(9);
    }

    @Override
    public String getLabel() {
        String label;
        if (activity.preferences.getString("location_override", null) == null) {
            label = "Location Override: Disabled";
        }
        else {
            label = "Location Override: China";
        }

        return label;
    }
}
