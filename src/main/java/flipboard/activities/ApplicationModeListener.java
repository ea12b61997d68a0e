/*
 * Dialog click handler that stores the tapped item's index under "application_mode", refreshes the
 * settings list so the row label reads the new value, then dismisses the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;

final class ApplicationModeListener implements DialogInterface.OnClickListener {
    ApplicationModeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.preferences.edit().putInt("application_mode", which).commit();
        activity.adapter.notifyDataSetChanged();
        activity.dismissDialogSafely(dialog);
    }

    final SettingsActivity activity;
}
