/*
 * Adapts a database record to SectionSource by forwarding each of that interface's methods shown
 * here to one of the record's own abstract methods: getNumericId to getKind, getType to
 * getStorageName and loadPlaceHolderState to loadPreferences.
 */
package flipboard.model;

import flipboard.sync.SectionSource;

/**
 * A record kept in a table of the app's database, under its own names for the row id (getKind),
 * the table (getStorageName) and the hook run after its metadata is loaded (loadPreferences).
 */
public abstract class DbRecord implements SectionSource {
    public abstract int getKind();

    public abstract String getStorageName();

    public abstract void loadPreferences();

    /**
     * Account data that a subclass supplies; nothing in this class reads these four values.
     */
    public abstract String getAccessToken();

    public abstract String getEmail();

    public abstract String getSettingsKey();

    public abstract int getAccountType();

    @Override
    public int getNumericId() {
        return getKind();
    }

    @Override
    public String getType() {
        return getStorageName();
    }

    @Override
    public void loadPlaceHolderState() {
        loadPreferences();
    }
}
