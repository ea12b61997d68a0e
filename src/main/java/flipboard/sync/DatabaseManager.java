/*
 * Wraps a DatabaseHelper and runs each DatabaseOperation inside a SQLite transaction. It binds the
 * writable database and table name to the operation, calls perform(), and commits only if perform
 * returns normally. Synchronized methods make transactions and close() on one instance exclusive.
 * It also holds the last guide metadata in memory; clearCache drops it.
 */
package flipboard.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's database (schema in DatabaseHelper): runs each DatabaseOperation in a transaction on
 * its table, one at a time.
 */
public final class DatabaseManager {
    final DatabaseHelper helper;
    /** The guide metadata of the last sections.json. */
    Object metadata;

    DatabaseManager(AppState owner, Context context, String name) {
        helper = new DatabaseHelper(owner, context, name);
    }

    /**
     * Runs op on table in one transaction; returns false (and logs) if it failed.
     */
    public synchronized boolean transaction(String table, DatabaseOperation op) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The operation must be bound before perform(), which reads db and tableName directly.
        op.db = db;
        op.tableName = table;
        db.beginTransaction();
        try {
            op.perform();
            // On an exception this is skipped, so endTransaction rolls the work back and the
            // caller gets false.
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            AppState.log.error("database operation %s on %s failed: %E", op.getClass().getSimpleName(), table, e);
            return false;
        } finally {
            // The operation's cursor is closed before the transaction ends, on success and on
            // failure alike.
            op.close();
            db.endTransaction();
        }
    }

    /**
     * Drops the feed items cached with the sections; they are fetched again when next shown.
     */
    public void clearCache() {
        final ContentValues values = new ContentValues();
        values.putNull("items");
        values.putNull("tocItem");
        transaction("sections", new DatabaseOperation() {
            @Override
            public void perform() {
                // A null where clause updates every row of the table; the logged number is how
                // many rows changed.
                AppState.log.info("cleared cached items of %d sections", db.update(tableName, values, null, null));
            }
        });
        // The in-memory metadata is dropped whether or not the update succeeded.
        metadata = null;
    }

    public void saveMetadata(Object meta) {
        metadata = meta;
    }

    synchronized void close() {
        helper.close();
    }
}
