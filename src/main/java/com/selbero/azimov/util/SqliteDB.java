package com.selbero.azimov.util;

import android.database.Cursor;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.PrefsCache;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * One open event (schedule) database. The file is opened through SQLCipher with an empty
 * password; the queries hand back plain Android cursors.
 */
public class SqliteDB {

    /**
     * PrefsCache key prefix of the cached table checks. It differs from UserData's "tableExists_",
     * which caches the tables of the user database in the same store.
     */
    private static final String PREF_TABLE_EXISTS = "eventDbTableExists_";

    /**
     * The open database, or null before open
     */
    private SQLiteDatabase mDatabase;

    public SqliteDB() {
        // Opened by open(File)
    }

    /**
     * Opens the given database file.
     *
     * @param file the event database file
     */
    public void open(File file) {
        mDatabase = SQLiteDatabase.openOrCreateDatabase(file, "", null);
    }

    /**
     * @return the underlying database, or null if it was never opened
     */
    public SQLiteDatabase getSQLiteDatabase() {
        return mDatabase;
    }

    /**
     * Runs a query without arguments.
     */
    public Cursor query(String sql) {
        return mDatabase.rawQuery(sql, null);
    }

    /**
     * Runs a query whose ? placeholders are bound to the given arguments, in order.
     */
    public Cursor query(String sql, String[] selectionArgs) {
        return mDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * Runs a built query with its collected arguments.
     */
    public Cursor query(SqlQuery query) {
        return mDatabase.rawQuery(query.getSql(), query.getArgs());
    }

    /**
     * Runs one statement that returns no rows; ? placeholders are bound to the arguments, in order.
     */
    public void execSQL(String sql, Object... bindArgs) {
        if (bindArgs.length == 0) {
            mDatabase.execSQL(sql);
        } else {
            mDatabase.execSQL(sql, bindArgs);
        }
    }

    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }

    /**
     * Closes the database if it was opened. getSQLiteDatabase() then reports it as closed.
     */
    public void close() {
        if (mDatabase != null) {
            mDatabase.close();
        }
    }

    /**
     * Whether the table exists in the given database. The answer is cached in PrefsCache, which is
     * wiped each time a database is opened; a database that is missing or closed gives false and
     * nothing is cached.
     */
    public static boolean tableExists(SqliteDB db, String table) {
        if (db == null || db.getSQLiteDatabase() == null || !db.getSQLiteDatabase().isOpen()) {
            return false;
        }
        final String id = PREF_TABLE_EXISTS + table;
        PrefsCache prefsCache = PrefsCache.getInstance();
        if (prefsCache.contains(id)) {
            return prefsCache.get(id, false);
        }
        boolean exists = tableExistNoCache(db, table);
        prefsCache.put(id, exists);
        return exists;
    }

    /**
     * Whether the table exists in the given database, asked of the database each time.
     */
    public static boolean tableExistNoCache(SqliteDB db, String table) {
        boolean exists = false;
        if (db != null && db.getSQLiteDatabase() != null && db.getSQLiteDatabase().isOpen()) {
            Cursor cursor = db.query("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[]{table});
            if (cursor != null) {
                exists = cursor.getCount() > 0;
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Whether the column can be selected from the table. The field may be qualified
     * ("map_region.is_deep_map"); any failure, a missing database included, gives false.
     */
    public static boolean fieldExists(SqliteDB db, String tableName, String fieldName) {
        boolean isExist = false;
        try {
            Cursor cursor = db.query("SELECT " + fieldName + " FROM " + tableName + " LIMIT 0,1");
            if (cursor != null) {
                isExist = true;
                cursor.close();
            }
        } catch (Throwable ignore) {
        }
        return isExist;
    }

    /**
     * SQL that selects the field when the current event database has it, or the default SQL
     * otherwise.
     *
     * @param tableName  the table that should have the field
     * @param fieldName  the field to look for
     * @param defaultSql the expression used when the field is missing
     * @param fieldSql   the expression used when the field exists
     */
    public static String fieldExistsOrDefaultSql(String tableName, String fieldName, String defaultSql, String fieldSql) {
        return fieldExists(Database.getDB(), tableName, fieldName) ? fieldSql : defaultSql;
    }
}
