/*
 * Settings row that reopens the last item recorded in the app manager's state by starting
 * DetailActivity with its string as "detail_open_url" and the wide viewport turned off.
 */
package flipboard.activities;

import android.content.Intent;

import flipboard.json.InternedString;

final class OpenLastUrlPreference extends SettingsItem {
    OpenLastUrlPreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        InternedString item = activity.appManager.getState().lastItem;
        // With no recorded item, the click does nothing.
        if (item != null) {
            activity.startActivity(new Intent(activity, DetailActivity.class)
                                       .putExtra("detail_open_url", item.toString())
                                       .putExtra("use_wide_viewport", false));
        }
    }
}
