/*
 * Plain stand-in for SQLCipher for Android (net.sqlcipher), which is not served and whose native
 * libraries can't load on the JVM. It hands every call on to android.database.sqlite.
 *
 * THE PASSWORD IS ACCEPTED AND NOT USED: databases opened through this class are plain,
 * unencrypted SQLite files. Of the SQL that only SQLCipher knows, rawExecSQL takes
 * "ATTACH DATABASE ... AS x KEY '...'" (attached plain, the key dropped) and
 * "SELECT sqlcipher_export('x')" (the tables, their rows and indexes copied into x); elsewhere
 * such SQL fails with an SQLiteException.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;
import net.sqlcipher.SQLException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A database handle in SQLCipher's shape, wrapping a platform SQLiteDatabase. Platform SQL errors
 * come out as SQLCipher's SQLException / SQLiteException, and cursors as net.sqlcipher.Cursor.
 */
public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /**
     * SQLCipher's cursor factory type. The stand-in never calls it: callers pass null.
     */
    public interface CursorFactory {
    }

    /** The platform database every call goes to */
    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * SQLCipher loads its native libraries here. The platform SQLite needs nothing loaded.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens the file, creating it if missing. The password is not used.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openDatabase(file.getPath(), password, factory, CREATE_IF_NECESSARY);
    }

    /**
     * Opens the file with the given OPEN_* / CREATE_IF_NECESSARY flags. The password is not used.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /**
     * Turns a platform SQL error into the SQLCipher one that callers catch.
     */
    static SQLException translate(android.database.SQLException e) {
        SQLException translated = e instanceof android.database.sqlite.SQLiteException
                ? new SQLiteException(e.getMessage())
                : new SQLException(e.getMessage());
        translated.initCause(e);
        return translated;
    }

    /**
     * The platform database this handle wraps, for SQLiteOpenHelper.
     */
    android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
        return mDb;
    }

    /**
     * Runs one statement as it is. SQLCipher uses this for its own statements (PRAGMA key,
     * ATTACH ... KEY, sqlcipher_export), which plain SQLite rejects.
     */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_WITH_KEY.matcher(sql);
        Matcher export = SQLCIPHER_EXPORT.matcher(sql);
        if (attach.matches()) {
            execSQL("ATTACH DATABASE " + attach.group(1) + " AS " + attach.group(2));
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            execSQL(sql);
        }
    }

    /** SQLCipher's ATTACH with a key: the file and the schema name */
    private static final Pattern ATTACH_WITH_KEY = Pattern.compile(
            "(?is)\\s*ATTACH\\s+DATABASE\\s+('(?:[^']|'')*')\\s+AS\\s+(\\w+)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*");

    /** SQLCipher's export of the main database into an attached one */
    private static final Pattern SQLCIPHER_EXPORT = Pattern.compile(
            "(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");

    /** The start of a CREATE TABLE / CREATE INDEX statement, up to the object's name */
    private static final Pattern CREATE = Pattern.compile(
            "(?is)(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)(.*)");

    /**
     * What sqlcipher_export does, for plain files: creates the main database's tables and
     * indexes in the attached schema and copies the rows (sqlite_sequence too).
     */
    private void export(String schema) {
        List<String> tables = new ArrayList<>();
        List<String> creates = new ArrayList<>();
        Cursor cursor = rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL "
                + "AND name NOT LIKE 'sqlite_%' AND type IN ('table', 'index') ORDER BY type = 'index'", null);
        try {
            while (cursor.moveToNext()) {
                Matcher create = CREATE.matcher(cursor.getString(2));
                if (create.matches()) {
                    creates.add(create.group(1) + schema + "." + create.group(2));
                    if ("table".equals(cursor.getString(0))) {
                        tables.add(cursor.getString(1));
                    }
                }
            }
        } finally {
            cursor.close();
        }
        for (String create : creates) {
            execSQL(create);
        }
        for (String table : tables) {
            execSQL("INSERT INTO " + schema + ".\"" + table + "\" SELECT * FROM main.\"" + table + "\"");
        }
        Cursor sequence = rawQuery("SELECT 1 FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null);
        try {
            if (sequence.moveToFirst()) {
                execSQL("DELETE FROM " + schema + ".sqlite_sequence");
                execSQL("INSERT INTO " + schema + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
        } finally {
            sequence.close();
        }
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new CursorWrapper(mDb.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return new CursorWrapper(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /**
     * @return the row id of the new row, or -1 on an error (as the platform method)
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDb.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        try {
            mDb.beginTransaction();
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            mDb.endTransaction();
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        try {
            mDb.setVersion(version);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public String getPath() {
        return mDb.getPath();
    }

    public boolean isDbLockedByOtherThreads() {
        return mDb.isDbLockedByOtherThreads();
    }

    public void close() {
        mDb.close();
    }
}
