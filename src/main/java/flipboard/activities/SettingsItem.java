/*
 * Base settings row holding a title, an optional checkbox key with a default value and an optional
 * image URL; subclasses override getLabel and onItemClick.
 */
package flipboard.activities;

class SettingsItem {
    /**
     * Checkbox constructor: goes through the plain constructor, then marks the row as a checkbox
     * backed by key, with checked as the default.
     */
    public SettingsItem(SettingsActivity activity, String title, String key, boolean checked) {
        this(activity, title);
        settingKey = key;
        hasCheckbox = true;
        defaultValue = checked;
    }

    /**
     * Every other constructor ends here; index starts at -1 and imageUrl at null.
     */
    public SettingsItem(SettingsActivity activity, String title, boolean isHeader) {
        this.activity = activity;
        this.index = -1;
        this.imageUrl = null;
        this.title = title;
        this.hasCheckbox = false;
        this.isHeader = isHeader;
    }

    public SettingsItem(SettingsActivity activity, String title) {
        this(activity, title, false);
    }

    public String getLabel() {
        return title;
    }

    public void onItemClick() {
    }

    public String title;
    public String settingKey;
    public int index;
    public String imageUrl;
    public boolean hasCheckbox;
    boolean isHeader;
    boolean defaultValue;
    final SettingsActivity activity;
}
