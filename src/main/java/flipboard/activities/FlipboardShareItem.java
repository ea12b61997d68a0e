/*
 * Settings row bound to an account; a click calls SettingsActivity.shareFromSettings with fixed
 * name and id strings in place of a feed section's.
 */
package flipboard.activities;

import flipboard.sync.Account;

final class FlipboardShareItem extends SettingsItem {
    FlipboardShareItem(SettingsActivity activity, String title, Account source) {
        super(activity, title);
        this.source = source;
    }

    @Override
    public void onItemClick() {
        SettingsActivity.shareFromSettings(activity, "Flipboard", "flipboard", source);
    }

    final Account source;
}
