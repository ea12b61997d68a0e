/*
 * A SQLite open helper that creates the accounts, sections and userstate tables at schema version
 * 5, and upgrades existing databases by adding the metaData columns.
 */
package flipboard.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import flipboard.util.Log;

// The SQL database for accounts, sections and user state.
final class DatabaseHelper extends SQLiteOpenHelper {
    final AppState owner;
    
    DatabaseHelper(AppState owner, Context context, String name) {
        // Schema version 5; when a stored database has a lower version, onUpgrade runs before the
        // database is used.
        super(context, name, null, 5);
        this.owner = owner;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB)");
        db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB)");
        db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only newVersion is checked: any upgrade that ends at 5 adds metaData to sections and
        // accounts, and the create statements above already include those columns for new
        // databases.
        if (newVersion == 5) {
            db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB");
            db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB");
            Log.instance.info("Added metaData BLOBs to accounts and sections");
        }
    }
}
