/*
 * Dialog handler where position 0 removes the stored location override and clears the live one in
 * NetworkState.config, while any other position sets both to one fixed address so they agree; it
 * then refreshes the list and dismisses.
 */
package flipboard.activities;

import android.content.DialogInterface;

import flipboard.io.NetworkState;

final class LocationOverrideListener implements DialogInterface.OnClickListener {
    LocationOverrideListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            activity.preferences.edit().remove("location_override").commit();
            NetworkState.config.locationOverride = null;
        }
        else {
            // Address shown to the user as the "China" location override
            activity.preferences.edit().putString("location_override", "58.14.0.0").commit();
            NetworkState.config.locationOverride = "58.14.0.0";
        }

        activity.adapter.notifyDataSetChanged();
        activity.dismissDialogSafely(dialog);
    }

    final SettingsActivity activity;
}
