/*
 * Dialog click handler that stores the tapped item's index under "analytics_tracker", refreshes
 * the settings list so every label is rebuilt, then dismisses the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;

final class AnalyticsTrackerListener implements DialogInterface.OnClickListener {
    AnalyticsTrackerListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.preferences.edit().putInt("analytics_tracker", which).commit();
        activity.adapter.notifyDataSetChanged();
        activity.dismissDialogSafely(dialog);
    }

    final SettingsActivity activity;
}
