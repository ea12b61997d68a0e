/*
 * Settings row that starts SwitchContentGuideActivity when clicked and applies the shared enter
 * and exit animations to the transition.
 */
package flipboard.activities;

import android.content.Intent;

import flipboard.app.R;

final class SwitchContentGuidePreference extends SettingsItem {
    SwitchContentGuidePreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.startActivity(new Intent(activity, SwitchContentGuideActivity.class));
        activity.overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }
}
