/*
 * Settings row that opens a dialog when clicked and labels itself with the name of the analytics
 * tracker stored in preferences.
 */
package flipboard.activities;

import flipboard.util.Strings;

final class AnalyticsPreference extends SettingsItem {
    AnalyticsPreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.showDialog(7);
    }

    @Override
    public String getLabel() {
        // Uses index 3 when nothing is stored, and the index must fall inside analyticsTrackers.
        int index = activity.preferences.getInt("analytics_tracker", 3);
        return Strings.format("Analytics: %s", activity.analyticsTrackers[index]);
    }
}
