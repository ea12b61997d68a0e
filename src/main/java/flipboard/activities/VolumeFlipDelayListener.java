/*
 * Maps the tapped index through the activity's volumeFlipDelays array and stores that delay, not
 * the index, as "volume_flip_delay"; then refreshes the list and dismisses the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;

final class VolumeFlipDelayListener implements DialogInterface.OnClickListener {
    VolumeFlipDelayListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.preferences.edit().putInt("volume_flip_delay", activity.volumeFlipDelays[which]).commit();
        activity.adapter.notifyDataSetChanged();
        activity.dismissDialogSafely(dialog);
    }

    final SettingsActivity activity;
}
