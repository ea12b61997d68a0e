/*
 * Settings row that starts WidgetConfigActivity when clicked, passing 0 for both transition
 * animations so no transition animation plays.
 */
package flipboard.activities;

import android.content.Intent;

final class WidgetConfigPreference extends SettingsItem {
    WidgetConfigPreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.startActivity(new Intent(activity, WidgetConfigActivity.class));
        activity.overridePendingTransition(0, 0);
    }
}
