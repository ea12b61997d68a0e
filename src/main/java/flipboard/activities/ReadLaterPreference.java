/*
 * Settings row that starts ReadLaterActivity when clicked and applies the shared enter and exit
 * animations to the transition.
 */
package flipboard.activities;

import android.content.Intent;

import flipboard.app.R;

final class ReadLaterPreference extends SettingsItem {
    ReadLaterPreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        activity.startActivity(new Intent(activity, ReadLaterActivity.class));
        activity.overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }
}
