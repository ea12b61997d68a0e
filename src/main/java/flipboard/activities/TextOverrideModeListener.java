/*
 * Dialog click handler that stores the tapped item's index under "text_override_mode", refreshes
 * the settings list so labels are rebuilt, then dismisses the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;

final class TextOverrideModeListener implements DialogInterface.OnClickListener {
    TextOverrideModeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.preferences.edit().putInt("text_override_mode", which).commit();
        activity.adapter.notifyDataSetChanged();
        activity.dismissDialogSafely(dialog);
    }

    final SettingsActivity activity;
}
