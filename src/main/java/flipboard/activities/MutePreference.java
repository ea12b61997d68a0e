/*
 * Settings row that starts MuteActivity when clicked and applies the shared enter and exit
 * animations to the transition.
 */
package flipboard.activities;

import android.content.Intent;

import flipboard.app.R;

final class MutePreference extends SettingsItem {
    MutePreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.startActivity(new Intent(activity, MuteActivity.class));
        activity.overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }
}
