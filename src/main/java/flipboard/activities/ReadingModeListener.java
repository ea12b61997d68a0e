/*
 * Saves the reading mode picked in the settings dialog, refreshes the settings list so it shows
 * the new mode, and closes the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;

final class ReadingModeListener implements DialogInterface.OnClickListener {
    ReadingModeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The position in readingModes, read back by getReadingMode.
        activity.preferences.edit().putInt("reading_mode", which).commit();
        activity.adapter.notifyDataSetChanged();
        // The dialog is closed only after the value is stored and the list refreshed.
        activity.dismissDialogSafely(dialog);
    }

    final SettingsActivity activity;
}
