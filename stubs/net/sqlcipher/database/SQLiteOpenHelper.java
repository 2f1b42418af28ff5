/*
 * Plain stand-in for SQLCipher for Android (net.sqlcipher), which is not served and whose native
 * libraries can't load on the JVM. It hands every call on to android.database.sqlite.
 *
 * THE PASSWORD IS ACCEPTED AND NOT USED: the helper opens plain, unencrypted SQLite files.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * SQLCipher's open helper, run by a platform SQLiteOpenHelper: the same file name, version,
 * onCreate / onUpgrade (and the platform's refusal to downgrade). The helper keeps one handle per
 * open platform database, so callers get the same SQLiteDatabase object until it is closed.
 */
public abstract class SQLiteOpenHelper {

    /** The platform helper that opens, creates and upgrades the file */
    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    /** The handle given out for the platform database that is open now */
    private SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Opens (creating or upgrading as needed) the database for writing. The password is not used.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        try {
            return wrap(mHelper.getWritableDatabase());
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    /**
     * As the platform helper: writable when it can be, read-only otherwise. The password is not
     * used.
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        try {
            return wrap(mHelper.getReadableDatabase());
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public synchronized void close() {
        mHelper.close();
        mDatabase = null;
    }

    /**
     * The handle for the given platform database, made anew only when the helper reopened it.
     */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (mDatabase == null || mDatabase.getPlatformDatabase() != db) {
            mDatabase = new SQLiteDatabase(db);
        }
        return mDatabase;
    }
}
