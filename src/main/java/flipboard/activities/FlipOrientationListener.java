/*
 * Dialog click handler that stores the tapped item's index under "flip_orientation", refreshes the
 * settings list so labels are rebuilt, then dismisses the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;

final class FlipOrientationListener implements DialogInterface.OnClickListener {
    FlipOrientationListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.preferences.edit().putInt("flip_orientation", which).commit();
        activity.adapter.notifyDataSetChanged();
        activity.dismissDialogSafely(dialog);
    }

    final SettingsActivity activity;
}
