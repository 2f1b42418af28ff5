/*
 * Stores local app data in a SQLCipher SQLite database: custom map pins, per-image ratings and
 * push messages, plus pid, pid_category and cache_record tables that this class creates and
 * migrates but never queries itself. A private DatabaseHelper builds the full schema on first open
 * and moves older databases forward step by step in onUpgrade. open(Context) must run before any
 * other method, since every query goes through mDbHelper, which stays null until then. Most
 * single-shot methods fetch a database, run one statement and close it again, while the two
 * cursor-returning methods leave it open so the caller can read the rows.
 */
package com.selbero.azimov.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class PersistentStorage {

    private static final String TAG = "PersistentStorage";

    private static final String DATABASE_NAME = "persistentstorage.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the version stored in the
     * existing file; the last guard in onUpgrade covers oldVersion up to 13, so a database already
     * at 14 runs none of its steps.
     */
    private static final int DATABASE_VERSION = 14;

    /**
     * Created by open() and null before that, so every query method throws NullPointerException if
     * open() has not run. close() closes the helper but keeps the reference.
     */
    private DatabaseHelper mDbHelper;

    private static final String TABLE_USERLOCATIONS = "UserLocations";
    private static final String USERLOCATIONS_FIELD_ID = "_id";
    private static final String USERLOCATIONS_FIELD_LABEL = "label";
    private static final String USERLOCATIONS_FIELD_LAT = "latitude";
    private static final String USERLOCATIONS_FIELD_LONG = "longitude";
    private static final String USERLOCATIONS_FIELD_ICON = "icon";

    private static final String TABLE_IMAGERATINGS = "ImageRatings";
    private static final String IMAGERATINGS_FIELD_ID = "_id";
    private static final String IMAGERATINGS_FIELD_IMAGEID = "imageId";
    private static final String IMAGERATINGS_FIELD_RATING = "rating";

    private static final String TABLE_PUSHMESSAGES = "PushMessages";
    /**
     * Public, unlike the other column names, letting callers of pushMessagesCursor look up columns
     * by name.
     */
    public static final String PUSHMESSAGES_FIELD_ID = "_id";
    public static final String PUSHMESSAGES_FIELD_MESSAGEID = "messageId";
    public static final String PUSHMESSAGES_FIELD_MESSAGE = "message";
    public static final String PUSHMESSAGES_FIELD_DATE = "date_received";
    public static final String PUSHMESSAGES_FIELD_STATE = "state";
    public static final String PUSHMESSAGES_FIELD_KEY = "key";
    public static final String PUSHMESSAGES_FIELD_VALUE = "value";

    /**
     * Stored in the state column as ordinal(): UNREAD is 0 and READ is 1. Existing rows keep their
     * numbers, so reordering or inserting constants would change what already stored messages
     * mean.
     */
    public enum PushMessageState {
        UNREAD,
        READ,
    }

    /**
     * Latitude and longitude are declared INTEGER, but addUserLocation passes them as strings;
     * SQLite's column affinity decides how each value is actually stored.
     */
    private static final String USERLOCATIONS_CREATE_TABLE =
            "CREATE TABLE " + TABLE_USERLOCATIONS + " (" +
                    USERLOCATIONS_FIELD_ID + " INTEGER PRIMARY KEY," +
                    USERLOCATIONS_FIELD_LABEL + " TEXT," +
                    USERLOCATIONS_FIELD_LAT + " INTEGER," +
                    USERLOCATIONS_FIELD_LONG + " INTEGER," +
                    USERLOCATIONS_FIELD_ICON + " TEXT" +
                    ");";

    private static final String IMAGERATINGS_CREATE_TABLE =
            "CREATE TABLE " + TABLE_IMAGERATINGS + " (" +
                    IMAGERATINGS_FIELD_ID + " INTEGER PRIMARY KEY," +
                    IMAGERATINGS_FIELD_IMAGEID + " TEXT," +
                    IMAGERATINGS_FIELD_RATING + " INTEGER" +
                    ");";

    private static final String PUSHMESSAGES_CREATE_TABLE =
            "CREATE TABLE " + TABLE_PUSHMESSAGES + " (" +
                    PUSHMESSAGES_FIELD_ID + " INTEGER PRIMARY KEY," +
                    PUSHMESSAGES_FIELD_MESSAGEID + " TEXT," +
                    PUSHMESSAGES_FIELD_MESSAGE + " TEXT," +
                    PUSHMESSAGES_FIELD_DATE + " TEXT," +
                    PUSHMESSAGES_FIELD_STATE + " INTEGER, " +
                    PUSHMESSAGES_FIELD_KEY + " TEXT," +
                    PUSHMESSAGES_FIELD_VALUE + " TEXT" +
                    ");";

    /**
     * SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
     * getWritableDatabase call, running onCreate for a new file or onUpgrade when the stored
     * version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets the full current schema at once, so every column that the ALTER
            // steps in onUpgrade add must also appear in these CREATE statements, and the pid
            // statements here and in onUpgrade must match.
            db.execSQL(USERLOCATIONS_CREATE_TABLE);
            db.execSQL(IMAGERATINGS_CREATE_TABLE);
            db.execSQL(PUSHMESSAGES_CREATE_TABLE);

            // Pid, pid category and cache tables share this database
            db.execSQL("CREATE TABLE pid ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, title TEXT, time_start TEXT, time_stop TEXT, city TEXT, country TEXT, gps_lat TEXT, gps_lng TEXT, picture_url TEXT, picture_thumb TEXT, background_image_url TEXT, description TEXT, website TEXT, venue TEXT, active INTEGER DEFAULT(1), search TEXT, featured INTEGER DEFAULT(0), category TEXT DEFAULT(-1), original_id TEXT, registration_link TEXT, original_code TEXT, access_timestamp TIMESTAMP, store_link TEXT, password_reset_page_url TEXT, auth_url TEXT, auth_token TEXT, login_required INTEGER DEFAULT(0) );");
            db.execSQL("CREATE TABLE pid_category ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cat_id INTEGER DEFAULT(0), title TEXT, count INTEGER DEFAULT(0), thumb_image TEXT);");
            db.execSQL("CREATE TABLE cache_record ( _id INTEGER PRIMARY KEY AUTOINCREMENT, hash TEXT, interval INTEGER, last_update_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, pid TEXT );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each guard adds what appeared after oldVersion, so an old database passes through
            // every later step in order. Example: oldVersion 1 gets ImageRatings, PushMessages and
            // the three pid-related tables. onUpgrade never creates UserLocations; it relies on
            // that table already being there.
            if (oldVersion < 2) {
                db.execSQL(IMAGERATINGS_CREATE_TABLE);
            }
            if (oldVersion < 3) {
                db.execSQL(PUSHMESSAGES_CREATE_TABLE);
            }
            // Databases below version 4 get the pid tables in their current full form, so they
            // have to skip every ALTER below. That is why each later range guard also requires
            // oldVersion >= 4: adding a column that already exists makes SQLite fail with a
            // duplicate column error.
            if (oldVersion < 4) {
                db.execSQL("CREATE TABLE pid ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, title TEXT, time_start TEXT, time_stop TEXT, city TEXT, country TEXT, gps_lat TEXT, gps_lng TEXT, picture_url TEXT, picture_thumb TEXT, background_image_url TEXT, description TEXT, website TEXT, venue TEXT, active INTEGER DEFAULT(1), search TEXT, featured INTEGER DEFAULT(0), category TEXT DEFAULT(-1), original_id TEXT, registration_link TEXT, original_code TEXT, access_timestamp TIMESTAMP, store_link TEXT, password_reset_page_url TEXT, auth_url TEXT, auth_token TEXT, login_required INTEGER DEFAULT(0) );");
                db.execSQL("CREATE TABLE pid_category ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cat_id INTEGER DEFAULT(0), title TEXT, count INTEGER DEFAULT(0), thumb_image TEXT);");
                db.execSQL("CREATE TABLE cache_record ( _id INTEGER PRIMARY KEY AUTOINCREMENT, hash TEXT, interval INTEGER, last_update_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, pid TEXT );");
            }
            if (oldVersion == 4) {
                db.execSQL("ALTER TABLE pid ADD COLUMN website TEXT");
            }
            // Trace for oldVersion 5: the == 4 step is skipped, venue is added here, and every
            // range guard from access_timestamp through login_required also matches, so the pid
            // table ends up with all current columns.
            if (oldVersion == 4 || oldVersion == 5) {
                db.execSQL("ALTER TABLE pid ADD COLUMN venue TEXT");
            }
            if (oldVersion <= 6 && oldVersion >= 4) { //if we are upgrading from previous versions
                db.execSQL("ALTER TABLE pid ADD COLUMN access_timestamp TIMESTAMP DEFAULT(0)");
            }
            if (oldVersion <= 7 && oldVersion >= 4) { //if we are upgrading from previous versions
                db.execSQL("ALTER TABLE pid ADD COLUMN store_link TEXT");
            }
            if (oldVersion <= 8 && oldVersion >= 4) { //if we are upgrading from previous versions
                // This step alters pid_category, not pid.
                db.execSQL("ALTER TABLE pid_category ADD COLUMN thumb_image TEXT");
            }
            if (oldVersion <= 9 && oldVersion >= 4) { //if we are upgrading from previous versions
                Log.d(TAG, String.format("Upgrading from v%d", oldVersion));
                db.execSQL("ALTER TABLE pid ADD COLUMN background_image_url TEXT");
            }

            if (oldVersion <= 10 && oldVersion >= 4) { //if we are upgrading from previous versions
                db.execSQL("ALTER TABLE pid ADD COLUMN password_reset_page_url TEXT");
            }
            
            if (oldVersion <= 11 && oldVersion >= 4) { //if we are upgrading from previous versions
                db.execSQL("ALTER TABLE pid ADD COLUMN auth_url TEXT");
            }

            if (oldVersion <= 12 && oldVersion >= 4) { //if we are upgrading from previous versions
                db.execSQL("ALTER TABLE pid ADD COLUMN auth_token TEXT");
            }
            
            // Highest guard: it matches every oldVersion from 4 to 13, which covers every pid
            // schema below DATABASE_VERSION 14.
            if (oldVersion <= 13 && oldVersion >= 4) { //if we are upgrading from previous versions
                db.execSQL("ALTER TABLE pid ADD COLUMN login_required INTEGER DEFAULT(0)");
            }

        }
    }

    /**
     * Closes any previous helper before making a new one, so calling open again does not leave the
     * old helper's database open. SQLCipher's native libraries have to be loaded before any
     * SQLCipher database is used. No database file is opened here; the helper opens it on first
     * use.
     */
    public void open(Context context) {
        close();
        SQLiteDatabase.loadLibs(context);

        mDbHelper = new DatabaseHelper(context);
    }

    /**
     * Does nothing when open() has never run. mDbHelper keeps its reference after closing, and a
     * later get call on the helper opens the file again.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Same result as getWritableDatabase(): the helper's cached database instance.
     */
    public SQLiteDatabase getdb() {
        return getWritableDatabase();
    }


    // -------------------------------------------------------------------------
    // User Location (custom pin) helper methods
    public Cursor userLocationsCursor() {
        Log.d(TAG, "quering for custom pins");
        // Returns every pin row with all five columns, in no defined order. The cursor stays tied
        // to the open database, so the database is left open here and the caller owns the cursor
        // and must close it.
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TABLE_USERLOCATIONS,
                new String[]{
                        USERLOCATIONS_FIELD_ID,
                        USERLOCATIONS_FIELD_LABEL,
                        USERLOCATIONS_FIELD_LAT,
                        USERLOCATIONS_FIELD_LONG,
                        USERLOCATIONS_FIELD_ICON,
                },
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Both accessors hand the helper the same passphrase argument, and every query in this class
     * goes through one of them.
     */
    public SQLiteDatabase getReadableDatabase() {
        return mDbHelper.getReadableDatabase("");
    }

    public SQLiteDatabase getWritableDatabase() {
        return mDbHelper.getWritableDatabase("");
    }

    // -------------------------------------------------------------------------
    // Push notification helper methods

    public long addPushMessage(String messageId, String messageText, PushMessageState pushState, String extraKey, String extraValue) {
        // The receive time is written as UTC text in a fixed-width yyyy-MM-dd HH:mm:ss form with
        // Locale.US, so digits stay ASCII and string order matches time order.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String dateReceived = formatter.format(DateUtil.currentDateTime());

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PUSHMESSAGES_FIELD_MESSAGEID, messageId);
        values.put(PUSHMESSAGES_FIELD_MESSAGE, messageText);
        values.put(PUSHMESSAGES_FIELD_DATE, dateReceived);
        // State goes in as its ordinal, for example UNREAD as 0.
        values.put(PUSHMESSAGES_FIELD_STATE, pushState.ordinal());

        // Key and value are stored only as a pair: if either is null or empty, both columns stay
        // NULL, and getMessageExtraUrl then finds nothing for this message.
        if (!TextUtils.isEmpty(extraKey) && !TextUtils.isEmpty(extraValue)) {
            values.put(PUSHMESSAGES_FIELD_KEY, extraKey);
            values.put(PUSHMESSAGES_FIELD_VALUE, extraValue);
        }
        
        // insert returns the new _id, or -1 if the row could not be inserted.
        final long insertId = db.insert(TABLE_PUSHMESSAGES, null, values);
        db.close();
        return insertId;
    }

    @Nullable
    public String getPushMessage(@Nullable String messageId) {
        String text = null;
        // A null id returns null without opening the database. If several rows share the id, the
        // first row the query returns is used, and there is no ORDER BY to fix which one that is.
        if (messageId != null) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(TABLE_PUSHMESSAGES,
                    new String[]{PUSHMESSAGES_FIELD_MESSAGE},
                    PUSHMESSAGES_FIELD_MESSAGEID + "=?",
                    new String[]{messageId},
                    null,
                    null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    text = cursor.getString(0);
                }
                cursor.close();
            }
            db.close();
        }
        return text;
    }

    public int setPushMessageState(String messageId, PushMessageState newState) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PUSHMESSAGES_FIELD_STATE, newState.ordinal());
        // Changes every row with this messageId and returns how many; 0 means no message had that
        // id.
        int rows = db.update(TABLE_PUSHMESSAGES, values, PUSHMESSAGES_FIELD_MESSAGEID + " = ?", new String[]{messageId});
        db.close();
        return rows;
    }

    public int pushUnreadMessageCount() {
        int result = 0;
        SQLiteDatabase db = getReadableDatabase();

        // Counts rows whose state equals UNREAD's ordinal. The argument is bound as text, which
        // SQLite converts to compare against the INTEGER column. COUNT always yields one row, so
        // result stays 0 only when the cursor is null or no row matches.
        Cursor cursor = db.rawQuery("SELECT COUNT(" + PUSHMESSAGES_FIELD_ID + ")" +
                " FROM " + TABLE_PUSHMESSAGES +
                " WHERE " + PUSHMESSAGES_FIELD_STATE + " = ?",
                new String[] { String.valueOf(PushMessageState.UNREAD.ordinal()) });

        if (cursor != null) {
            if(cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }

        db.close();
        return result;
    }

    public Cursor pushMessagesCursor(boolean includedRead) {
        SQLiteDatabase db = getReadableDatabase();

        // With includedRead true, both the selection and its arguments are null, so every message
        // is returned; with false, only UNREAD rows are. Sorting by _id descending lists the most
        // recently inserted message first. The extra key and value columns are not in the
        // projection. The caller must close the cursor, and the database stays open for it.
        return db.query(TABLE_PUSHMESSAGES,
                new String[]{
                        PUSHMESSAGES_FIELD_ID,
                        PUSHMESSAGES_FIELD_MESSAGEID,
                        PUSHMESSAGES_FIELD_MESSAGE,
                        PUSHMESSAGES_FIELD_STATE,
                        PUSHMESSAGES_FIELD_DATE,
                },
                includedRead ? null : PUSHMESSAGES_FIELD_STATE + " = ?",
                includedRead ? null : new String[] { String.valueOf(PushMessageState.UNREAD.ordinal()) },
                null,
                null,
                PUSHMESSAGES_FIELD_ID + " desc");
    }

    public String getMessageExtraUrl(String messageID) {
        String result = null;
        SQLiteDatabase db = getReadableDatabase();

        // Matches only a row whose key is exactly url for this message and returns its value. The
        // result is null when addPushMessage stored no such pair.
        Cursor c = db.query(TABLE_PUSHMESSAGES, new String[]{PUSHMESSAGES_FIELD_VALUE}, PUSHMESSAGES_FIELD_KEY + "=? AND " + PUSHMESSAGES_FIELD_MESSAGEID + "=?", new String[]{ "url", messageID }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
        }

        return result;
    }

    public long addUserLocation(String label, String lat, String lon, String icon) {
        Log.d(TAG, "inserting custom pin into db");
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(USERLOCATIONS_FIELD_LABEL, label);
        values.put(USERLOCATIONS_FIELD_LAT, lat);
        values.put(USERLOCATIONS_FIELD_LONG, lon);
        values.put(USERLOCATIONS_FIELD_ICON, icon);
        final long insertId = db.insert(TABLE_USERLOCATIONS, null, values);
        db.close();
        return insertId;
    }

    public void removeAllUserLocations() {
        Log.d(TAG, "removing all custom pins from db");
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete(TABLE_USERLOCATIONS, null, null);
        db.close();
    }

    public void removeUserLocation(long rowId) {
        Log.d(TAG, "removing a custom pin");
        SQLiteDatabase db = getWritableDatabase();
        // rowId is a long, so concatenating it can only produce a numeric literal in the where
        // clause.
        db.delete(TABLE_USERLOCATIONS, USERLOCATIONS_FIELD_ID + "=" + rowId, null);
        db.close();
    }

    public String getUserLocationTitle(long rowId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_USERLOCATIONS,
                new String[]{USERLOCATIONS_FIELD_LABEL},
                USERLOCATIONS_FIELD_ID + "=" + rowId,
                null,
                null,
                null,
                null);

        // Stays null when no pin has that row id.
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    public void renameUserLocationTitle(long rowId, String title) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(USERLOCATIONS_FIELD_LABEL, title);
        // Changes nothing when no row has the id.
        db.update(TABLE_USERLOCATIONS, cv, USERLOCATIONS_FIELD_ID + "=?", new String[]{String.valueOf(rowId)});
        db.close();
    }

    /**
     * Returns 0 when the image has no stored rating. setRatingForImage keeps one row per image.
     */
    public int ratingForImage(String mediaId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_IMAGERATINGS,
                new String[]{IMAGERATINGS_FIELD_RATING},
                IMAGERATINGS_FIELD_IMAGEID + " = ?",  // where
                new String[]{mediaId},                // where args
                null,   // groupBy
                null,   // having
                null,    // orderBy
                "1"     // limit
        );
        // LIMIT 1 reads at most one row. Because setRatingForImage keeps a single row per image,
        // that row is the image's rating.
        int res = 0;
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                res = c.getInt(0);
            }
        }
        c.close();
        db.close();
        return res;
    }

    /**
     * Replaces any rating the image already has.
     */
    public void setRatingForImage(String mediaId, int rating) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first keeps at most one row per mediaId, which ratingForImage depends on
        // because it reads one row with no ordering. Example: rating 3 and then 5 for the same id
        // leaves a single row holding 5.
        db.delete(TABLE_IMAGERATINGS, IMAGERATINGS_FIELD_IMAGEID + " = ?", new String[]{mediaId});
        ContentValues values = new ContentValues();
        values.put(IMAGERATINGS_FIELD_IMAGEID, mediaId);
        values.put(IMAGERATINGS_FIELD_RATING, rating);
        db.insert(TABLE_IMAGERATINGS, null, values);
        db.close();
    }

}
