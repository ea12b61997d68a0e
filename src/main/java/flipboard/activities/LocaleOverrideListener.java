/*
 * Dialog handler for choosing a locale from the given array: position 0 removes the override, and
 * any other position stores that array entry as "locale_override".
 */
package flipboard.activities;

import android.content.DialogInterface;

final class LocaleOverrideListener implements DialogInterface.OnClickListener {
    LocaleOverrideListener(SettingsActivity activity, String[] locales) {
        this.activity = activity;
        this.locales  = locales;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            activity.preferences.edit().remove("locale_override").commit();
        }
        else {
            activity.preferences.edit().putString("locale_override", locales[which]).commit();
        }
        activity.adapter.notifyDataSetChanged();
        activity.dismissDialogSafely(dialog);
        // Set after every choice, including the same one picked again, and after the dialog is
        // dismissed.
        activity.localeChanged = true;
    }

    final SettingsActivity activity;
    final String[] locales;
}
