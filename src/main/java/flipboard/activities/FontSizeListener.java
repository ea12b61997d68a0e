/*
 * Maps the tapped index through the activity's fontSizes array and stores that size, not the
 * index, as "font_size"; then refreshes the list and dismisses the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;

final class FontSizeListener implements DialogInterface.OnClickListener {
    FontSizeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.preferences.edit().putInt("font_size", activity.fontSizes[which]).commit();
        activity.adapter.notifyDataSetChanged();
        activity.dismissDialogSafely(dialog);
    }

    final SettingsActivity activity;
}
