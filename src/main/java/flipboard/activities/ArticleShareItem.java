/*
 * Settings row tied to one feed section and one account; a click passes the section's display name
 * and its service id as a string to SettingsActivity.shareFromSettings.
 */
package flipboard.activities;

import flipboard.model.FeedSection;
import flipboard.sync.Account;

final class ArticleShareItem extends SettingsItem {
    ArticleShareItem(SettingsActivity activity, String title, FeedSection item, Account source) {
        super(activity, title);
        this.item = item;
        this.source = source;
    }

    @Override
    public void onItemClick() {
        SettingsActivity.shareFromSettings(activity, item.getDisplayName(), item.serviceId.toString(), source);
    }

    final FeedSection item;
    final Account source;
}
