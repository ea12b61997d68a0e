/*
 * Click handler for a settings row checkbox that stores the checkbox's current checked state under
 * the item's setting key.
 */
package flipboard.activities;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.CheckBox;

final class CheckBoxClickListener implements View.OnClickListener {
    CheckBoxClickListener(SettingsAdapter adapter, SettingsItem item, CheckBox checkBox) {
        this.adapter = adapter;
        this.item = item;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        // While the app manager reports busy, the tap is dropped: no haptic feedback and nothing
        // stored.
        if (!adapter.activity.appManager.isBusy()) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            adapter.activity.preferences.edit().putBoolean(item.settingKey, checkBox.isChecked()).commit();
        }
    }

    final CheckBox checkBox;
    final SettingsAdapter adapter;
    final SettingsItem item;
}
