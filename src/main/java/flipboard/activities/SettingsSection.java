/*
 * Groups settings rows under a title; its item list starts with a header item built from that
 * title, which the adapter counts as a row.
 */
package flipboard.activities;

import java.util.ArrayList;

final class SettingsSection {
    public SettingsSection(SettingsActivity activity, String sectionTitle) {
        this.activity = activity;
        this.title = sectionTitle;
        this.items = new ArrayList<SettingsItem>();
        items.add(new SettingsItem(activity, sectionTitle, true));
    }

    final SettingsActivity activity;
    String title;
    ArrayList items;
}
