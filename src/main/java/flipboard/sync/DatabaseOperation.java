/*
 * Base for the work done inside DatabaseManager.transaction, which sets db and tableName before
 * perform(). A subclass opens at most one cursor at a time with query(), reads columns of its
 * current row by name, and writes through the helpers on tableName. The manager calls close()
 * afterwards, so subclasses need not close the cursor themselves.
 */
package flipboard.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One step run by DatabaseManager.transaction on a table: perform() reads with query() and the
 * get* methods of the current row, or writes with insert/update/delete on tableName.
 */
public abstract class DatabaseOperation {
    SQLiteDatabase db;
    String tableName;
    Cursor cursor;

    public abstract void perform();

    protected final void query(String sql, String... args) {
        // Any earlier cursor is closed first, so an operation holds at most one open cursor.
        close();
        cursor = db.rawQuery(sql, args);
    }

    protected final String getString(String column) {
        // An unknown column throws IllegalArgumentException, which transaction catches as a
        // RuntimeException and rolls back.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    protected final int getInt(String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    protected final byte[] getBytes(String column) {
        int i = cursor.getColumnIndexOrThrow(column);
        // A SQL NULL comes back as null instead of an empty array.
        return cursor.isNull(i) ? null : cursor.getBlob(i);
    }

    protected final boolean getBoolean(String column) {
        // Any nonzero integer reads as true.
        return getInt(column) != 0;
    }

    protected final int insert(ContentValues values) {
        // The long row id, or -1 on failure, is narrowed to int.
        return (int) db.insert(tableName, null, values);
    }

    protected final boolean update(ContentValues values, String where, String[] args) {
        return db.update(tableName, values, where, args) > 0;
    }

    protected final int delete(String where, String[] args) {
        return db.delete(tableName, where, args);
    }

    final void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
