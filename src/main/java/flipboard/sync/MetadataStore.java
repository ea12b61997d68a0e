/*
 * Keeps string-keyed flags in a sorted map, read from and written to UTF-8 JSON. It tracks whether
 * they changed since the last load or serialization: put sets the dirty flag, and load and toBytes
 * clear it. load() replaces the contents, then calls back into its SectionSource. saveIfDirty()
 * writes toBytes() into the owner's row of the table named by getType(). Every access to the map
 * is synchronized on the instance.
 */
package flipboard.sync;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Flags of one database row, kept as a JSON object in the row's metaData column.
 */
public final class MetadataStore {
    final SectionSource owner;
    /**
     * After load() the values can be any type JSONObject.get returns, although put only stores
     * Booleans.
     */
    private final Map<String, Object> values = new TreeMap<String, Object>();
    private boolean dirty;

    public MetadataStore(SectionSource owner) {
        this.owner = owner;
    }

    public synchronized void put(String key, Boolean value) {
        values.put(key, value);
        dirty = true;
    }

    public synchronized MetadataStore putIfChanged(String key, boolean value) {
        // The stored object is compared, so a non-Boolean value loaded under this key counts as
        // different and is overwritten; an equal value leaves the dirty flag untouched.
        if (!Boolean.valueOf(value).equals(values.get(key))) {
            put(key, Boolean.valueOf(value));
        }
        return this;
    }

    public synchronized boolean isEnabled(String key) {
        // Missing keys and non-Boolean values read as false.
        return Boolean.TRUE.equals(values.get(key));
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    /**
     * Replaces the flags with those in bytes (null clears them), then runs the owner's hook.
     */
    public void load(byte[] bytes) {
        synchronized (this) {
            // Malformed JSON fails in the constructor before any key is read, so it leaves the
            // flags empty rather than keeping the previous ones.
            values.clear();
            // A freshly loaded set is clean.
            dirty = false;
            if (bytes != null) {
                try {
                    JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    for (Iterator<String> i = json.keys(); i.hasNext(); ) {
                        String key = i.next();
                        values.put(key, json.get(key));
                    }
                } catch (JSONException e) {
                    AppState.log.warning("bad metadata for %s: %E", owner, e);
                }
            }
        }
        // The hook runs after the lock is released, so it does not run while this store's monitor
        // is held.
        owner.loadPlaceHolderState();
    }

    /**
     * The flags as stored in the metaData column; the store is clean once they have been taken.
     */
    public synchronized byte[] toBytes() {
        // The dirty flag is reset as a side effect, so any caller of toBytes also marks the store
        // clean.
        dirty = false;
        return new JSONObject(values).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the flags into the owner's row at once, if they changed and the row exists.
     */
    public void saveIfDirty() {
        // A row id of 0 or below counts as not yet stored; nothing is written and the flags stay
        // dirty.
        if (isDirty() && owner.getNumericId() > 0) {
            final ContentValues row = new ContentValues();
            row.put("metaData", toBytes());
            // owner.getType() names the table, and the row is matched by its numeric id.
            AppState.database.transaction(owner.getType(), new DatabaseOperation() {
                @Override
                public void perform() {
                    update(row, "id = ?", new String[]{String.valueOf(owner.getNumericId())});
                }
            });
        }
    }

    @Override
    public synchronized boolean equals(Object o) {
        // The other store's map is copied under its own lock before the comparison.
        return o instanceof MetadataStore && values.equals(((MetadataStore) o).snapshot());
    }

    private synchronized Map<String, Object> snapshot() {
        return new TreeMap<String, Object>(values);
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }

    @Override
    public synchronized String toString() {
        return new JSONObject(values).toString();
    }
}
