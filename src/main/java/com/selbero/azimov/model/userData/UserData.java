/*
 * Keeps the app's user data in one SQLCipher-encrypted database. UserData is a lazily created
 * singleton. Its open() copies a plaintext legacy file into the encrypted file when a passphrase
 * is already known, then builds a DatabaseHelper that creates or upgrades the schema on the first
 * getdb(). getdb() gets the passphrase from generateDbEncKey, which keeps it in the static sDbEnc
 * and stores it in global preferences, wrapped by one of two key schemes. If the database can't be
 * opened with that passphrase, the file and stored keys are discarded and a fresh database is
 * built. Static helpers build comma-separated serial lists for the current pid and route
 * favorite-status lookups to per-type table classes.
 */
package com.selbero.azimov.model.userData;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.pritelor.core.util.StringUtil;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.MeetingAttendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Final with a private constructor, so getInstance is the only way to get an object; the
 * singleton, its helper and the passphrase are shared by the whole process.
 */
public final class UserData {

    /**
     * Only read by encryptLegacyDb, which deletes this file once its contents have been exported
     * into DATABASE_NAME.
     */
    private static final String LEGACY_DATABASE_NAME = "favorites.db";
    /**
     * The encrypted file that DatabaseHelper opens and deleteDB removes. DATABASE_VERSION below is
     * the schema version: raising it makes the helper call onUpgrade with the stored version, so
     * each new step needs an "if (oldVersion < N)" block there and the same table shape in
     * createDbTables.
     */
    private static final String DATABASE_NAME = "user_data_crypt.db";
    // Database version
    private static final int DATABASE_VERSION = 29;

    /**
     * Replaced on every open(); the helper does not touch the file until getdb asks it for a
     * writable database.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Passphrase of the encrypted database, shared by all instances. Null means it has not been
     * derived yet, and getdb turns a failed derivation into an empty string. Cleared by deleteDB.
     */
    private static String sDbEnc;

    /**
     * Set by getInstance and reset to null by deleteDB, so the next getInstance after a delete
     * builds a new object.
     */
    private static UserData instance;

    /**
     * The native SQLCipher libraries must be loaded before any SQLiteDatabase call, which is why
     * this runs before open().
     */
    private UserData() {
        // Load encrypting libs
        SQLiteDatabase.loadLibs(Controller.getContext());
    }

    /**
     * Synchronized so two threads can't both see a null instance and open the database twice.
     * open() runs only on creation, so a later getInstance returns the same helper.
     */
    public static synchronized UserData getInstance() {
        if (instance == null) {
            instance = new UserData();
            instance.open();
        }

        return instance;
    }

    /**
     * Schema lifecycle for the encrypted file. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower than DATABASE_VERSION, both from inside
     * getWritableDatabase.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * No cursor factory is passed, and the file is not opened here; the passphrase is given
         * later to getWritableDatabase.
         */
        DatabaseHelper() {
            super(Controller.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new file gets the full current schema at once, so none of the onUpgrade steps run
            // for it.
            createDbTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Two cases rebuild from scratch and lose all rows: any version below 3, and a version
            // 7 file that lacks SessionLiveStreamMessages. For example, oldVersion 7 with that
            // table present goes to the step-by-step branch.
            if (oldVersion < 3 || (oldVersion == 7 && !tableExists(db, "SessionLiveStreamMessages"))) {
                Log.e(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
                clearDatabase(db);
            } else {

                // The blocks are cumulative and not exclusive. An upgrade from 10 to 29 runs every
                // block from "< 11" to "< 29" in order, so later blocks can rely on tables and
                // columns added by earlier ones.
                if (oldVersion < 4) {
                    /** version 3-->4, added column synchronised **/
                    updateDB(db, "ALTER TABLE EventFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                }
                if (oldVersion < 5) {
                    /** version 4-->5, added sync info **/
                    updateDB(db, "ALTER TABLE EventFavorites ADD COLUMN calendar_event_id INTEGER DEFAULT(0)");
                    updateDB(db, "ALTER TABLE EventFavorites ADD COLUMN calendar_id INTEGER DEFAULT(0)");
                }
                if (oldVersion < 6) {
                    /** version 5-->6, added synchronised info for notes **/
                    updateDB(db, "ALTER TABLE NoteFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                    updateDB(db, "ALTER TABLE IndexFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                }
                if (oldVersion < 7) {
                    /** version 6-->7, added table for user feedback answers **/
                    /**
                     * version 6-->7, added table for direct messages, replaced SessionLiveStreamMessages table.
                     */
                    updateDB(db, "ALTER TABLE FeedbackAnswers ADD COLUMN timestamp TIMESTAMP DEFAULT(0)");
                    updateDB(db, "ALTER TABLE FeedbackAnswers ADD COLUMN synchronised INTEGER DEFAULT(0)");
                    // Goes through updateDB, so if DirectMessages already exists the error is
                    // logged and the remaining steps still run.
                    updateDB(db, "CREATE TABLE DirectMessages ( " +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "other_attendee_serial INTEGER, " +
                            "sent INTEGER, " +
                            "pid TEXT, " +
                            "message TEXT, " +
                            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "synchronised INTEGER DEFAULT(0), " +
                            "read INTEGER DEFAULT(0), " +
                            // UUID also used to tell if the sent message arrived to the server.
                            "uuid TEXT UNIQUE" +
                            " );");
                    // Uses the version 7 statement rather than the current CREATE_TABLE, because
                    // the "< 10", "< 11" and "< 15" blocks below add the later columns. Using the
                    // current shape here would make those ALTERs fail on duplicate columns.
                    updateDB(db, SessionLiveStreamMessages.CREATE_v7);

                    // Add table for active polls.
                    updateDB(db, "CREATE TABLE SessionLivePolls ( " +
                            "_id INTEGER PRIMARY KEY, " +
                            "session_id TEXT, " +
                            "pid TEXT, " +
                            "question TEXT, " +
                            "type TEXT, " +
                            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            //options stores a JSON array with every poll option.
                            "options TEXT, " +
                            "results TEXT, " +
                            "num_users INTEGER, " +
                            "answers TEXT, " +
                            //True if the answers weren't sent to the server.
                            "answers_sent INTEGER DEFAULT(0) " +
                            ");");
                }
                // Adds the timing and active flag to the polls table that the "< 7" block creates;
                // new rows default to active = 1.
                if (oldVersion < 8) {
                    /** version 8 added fields to SessionLivePolls **/
                    updateDB(db, "ALTER TABLE SessionLivePolls ADD COLUMN time_open TIMESTAMP");
                    updateDB(db, "ALTER TABLE SessionLivePolls ADD COLUMN time_close TIMESTAMP");
                    updateDB(db, "ALTER TABLE SessionLivePolls ADD COLUMN active INTEGER DEFAULT(1)");
                }
                // Only VenueFavorites and AttendeeFavorites gain the flag here. The comments below
                // list where the other tables got theirs.
                if (oldVersion < 9) {
                    /** version 9 added info of synchronisation for all tables **/
                    updateDB(db, "ALTER TABLE VenueFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                    updateDB(db, "ALTER TABLE AttendeeFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                    //EventFavorites            , was added at version 3-->4,
                    //IndexFavorites            , was added at version 5-->6.
                    //NoteFavorites                 was added at version 5-->6.
                    //SessionLivePolls              has answers_sent field.
                    //FeedbackAnswers               was added at version 6-->7.
                    //DirectMessages                was added at 6-->7.
                }
                if (oldVersion < 10) {
                    /** version 10 added "visible" to live stream messages **/
                    updateDB(db, "ALTER TABLE SessionLiveStreamMessages ADD COLUMN visible INTEGER DEFAULT(1)");
                }
                if (oldVersion < 11) {
                    // Runs before the Lead tables are created; each statement in this block fails
                    // or succeeds on its own through updateDB.
                    updateDB(db, "ALTER TABLE SessionLiveStreamMessages ADD COLUMN orig_uuid TEXT");
                    /** version 11 added data of scanned leads **/
                    updateDB(db, "CREATE TABLE Lead ( " +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "pid TEXT, " +
                            "first_name TEXT, " +
                            "last_name TEXT, " +
                            "picture_url TEXT, " +
                            "search TEXT, " +
                            "active INTEGER, " +
                            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "synchronised INTEGER DEFAULT(0),  " +
                            "additional_info_synced INTEGER DEFAULT(0), " +
                            ");");
                    updateDB(db, "CREATE TABLE LeadDataExtension ( " +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "pid TEXT, " +
                            "serial_ref INTEGER, " +
                            "key TEXT, " +
                            "value TEXT, " +
                            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "synchronised INTEGER DEFAULT(0),  " +
                            "UNIQUE (pid , serial_ref , key)  " +
                            ");");
                }
                if (oldVersion < 12) {
                    updateDB(db, "ALTER TABLE SessionLivePolls ADD COLUMN group_id INTEGER");
                    updateDB(db, "ALTER TABLE SessionLivePolls ADD COLUMN chart_type TEXT");
                }
                if (oldVersion < 13) {
                    updateDB(db, "ALTER TABLE EventFavorites ADD COLUMN synchronised_ext INTEGER DEFAULT(0)");
                }
                // There is no "< 14" block, so stored versions 13 and 14 both take this step. It
                // relies on AttendeeFavorites.renameAttendeeIdToSerial for the column change.
                if (oldVersion < 15) {
                    AttendeeFavorites.renameAttendeeIdToSerial(db);
                    updateDB(db, "ALTER TABLE SessionLiveStreamMessages ADD COLUMN anonymous INTEGER DEFAULT(0)");
                }
                if (oldVersion < 16) {
                    updateDB(db, "ALTER TABLE SessionLivePolls ADD COLUMN pvalue TEXT");
                }
                if (oldVersion < 17) {
                    updateDB(db, "ALTER TABLE IndexFavorites ADD COLUMN synchronised_ext INTEGER DEFAULT(0)");
                }
                if (oldVersion < 18) {
                    updateDB(db, "CREATE TABLE GameUserAction ( " +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "pid TEXT, " +
                            "action_type TEXT, " +
                            "ref TEXT, " +
                            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "synchronised INTEGER DEFAULT(0) " +
                            ");");
                }
                // Versions 18 and 19 both reach this step, since no "< 19" block exists.
                if (oldVersion < 20) {
                    updateDB(db, "ALTER TABLE AttendeeFavorites ADD COLUMN synchronised_ext INTEGER DEFAULT(0)");
                }
                if (oldVersion < 21) {
                    // Lead is dropped instead of altered, so any Lead rows from versions below 21
                    // are lost on this upgrade.
                    updateDB(db, "DROP TABLE IF EXISTS  Lead");
                    // Unlike updateDB, plain execSQL lets a SQL error propagate out of onUpgrade.
                    // From here on a failed CREATE stops the upgrade instead of being logged.
                    db.execSQL("CREATE TABLE Lead ( " +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                            "pid TEXT, " +
                            "first_name TEXT, " +
                            "last_name TEXT, " +
                            "picture_url TEXT, " +
                            "search TEXT, " +
                            "active INTEGER, " +
                            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "synchronised INTEGER DEFAULT(0), " +
                            "additional_info_synced INTEGER DEFAULT(0), " +
                            "badge_code TEXT," +
                            "uuid TEXT, " +
                            "temp INTEGER DEFAULT(0),  " +
                            "UNIQUE (pid, uuid) " +
                            ");");

                    // Same shape as aux_attendee_data in createDbTables; the UNIQUE (serial_ref,
                    // key) pair lets one attendee hold many keys but only one row per key.
                    db.execSQL("CREATE TABLE aux_attendee_data ( " +
                            "serial INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " +
                            "table_name TEXT, " +
                            "serial_ref TEXT NOT NULL, " +
                            "title TEXT, " +
                            "subtitle TEXT, " +
                            "key TEXT NOT NULL, " +
                            "picture_url TEXT, " +
                            "link TEXT, " +
                            "value TEXT, " +
                            "grouping TEXT, " +
                            "sort_order INTEGER, " +
                            "UNIQUE (serial_ref , key) " +
                            ");");

                    db.execSQL("CREATE TABLE attendee_sync_time ( " +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " +
                            "serial_ref TEXT NOT NULL, " +
                            "sync_time INTEGER " +
                            ");");

                    // serial is the text primary key, so each tag serial appears at most once.
                    db.execSQL("CREATE TABLE sync_tags ( " +
                            "active INTEGER, " +
                            "serial TEXT PRIMARY KEY, " +
                            "synced INTEGER " +
                            ");");

                }

                // The column name has no underscore, matching VenueFavorites in createDbTables, so
                // upgraded and new files end up with the same column.
                if (oldVersion < 22) {
                    updateDB(db, "ALTER TABLE VenueFavorites ADD COLUMN synchronisedext INTEGER DEFAULT(0)");
                    updateDB(db, "ALTER TABLE FeedbackAnswers ADD COLUMN type TEXT");

                    /** version 22 added meetings **/
                    db.execSQL(Meeting.CREATE_TABLE);
                    // Meeting attendees and their many-to-many link table share this block. The
                    // link table's composite primary key stops the same attendee being linked to a
                    // meeting twice.
                    db.execSQL(MeetingAttendee.CREATE_TABLE);
                    db.execSQL("CREATE TABLE meeting_attendee_links (meeting_serial integer NOT NULL, attendee_serial integer NOT NULL,PRIMARY KEY (attendee_serial,meeting_serial))");
                }
                if (oldVersion < 23) {
                    // uuid is the primary key, so inserting a reading with a uuid already stored
                    // fails.
                    updateDB(db, "CREATE TABLE FootFallTracking ( " +
                            "uuid TEXT PRIMARY KEY, " +
                            "pid TEXT, " +
                            "lat DOUBLE, " +
                            "lng DOUBLE, " +
                            "level INTEGER, " +
                            "rssi INTEGER, " +
                            "beacon_major TEXT, " +
                            "timestamp TIMESTAMP " +
                            ");");
                }
                // All eight social tables are created together, and each is created only if it is
                // absent; an existing table only logs an error.
                if (oldVersion < 24) {
                    //Social
                    updateDB(db, "CREATE TABLE social_messages (uuid TEXT PRIMARY KEY  NOT NULL , author_id TEXT, date DATETIME, like_count INTEGER, comment_count INTEGER, large_image_url TEXT, small_image_url TEXT, image_path TEXT, anonymous INTEGER, visible INTEGER, message TEXT)");
                    updateDB(db, "CREATE TABLE messages_sync (message_uuid TEXT PRIMARY KEY  NOT NULL,synced INTEGER DEFAULT (0) )");
                    updateDB(db, "CREATE TABLE user_likes (message_uuid TEXT PRIMARY KEY  NOT NULL , value INTEGER, synced INTEGER DEFAULT (0))");
                    updateDB(db, "CREATE TABLE social_likes (message_uuid TEXT NOT NULL , attendee_uuid TEXT,user_name TEXT, PRIMARY KEY (message_uuid,attendee_uuid))");
                    updateDB(db, "CREATE TABLE social_comment (uuid TEXT PRIMARY KEY  NOT NULL , parent_uuid TEXT, message TEXT, status TEXT, attendee_id INTEGER, anonymous INTEGER, visible INTEGER, synced INTEGER, date DATETIME)");
                    updateDB(db, "CREATE TABLE hash_tag_message_links (hash_tag_id  integer NOT NULL, message_id text, PRIMARY KEY (hash_tag_id,message_id))");
                    updateDB(db, "CREATE TABLE hash_tags (_id  integer NOT NULL PRIMARY KEY AUTOINCREMENT, hash_tag text UNIQUE)");
                    updateDB(db, "CREATE TABLE deleted (deleted_serial TEXT PRIMARY KEY NOT NULL, synced INTEGER DEFAULT (0) )");
                }
                // Lead tables rebuilt by the "< 21" block already have temp. For an upgrade from
                // below 21 this ALTER therefore fails, and updateDB logs it and moves on.
                if (oldVersion < 25) {
                    /** version 25 added field temp to Lead **/
                    updateDB(db, "ALTER TABLE Lead ADD COLUMN temp INTEGER DEFAULT(0)");
                }

                // Meeting is dropped and recreated, so stored meetings are discarded. An upgrade
                // from 21 creates it in the "< 22" block and then recreates it here.
                if (oldVersion < 28) {
                    db.execSQL("DROP TABLE IF EXISTS " + Meeting.TABLE_NAME);
                    db.execSQL(Meeting.CREATE_TABLE);
                }
                // Applied last, after the "< 28" rebuild, so the extras statement always runs
                // against the current Meeting schema.
                if (oldVersion < 29) {
                    db.execSQL(Meeting.CREATE_TABLE_EXTRAS);
                }

            }
        }
    }

    /**
     * The answer is cached in PrefsCache under "tableExists_" plus the table name. Only the first
     * call for a table queries sqlite_master, and later calls return the cached value even after
     * the table is created or dropped.
     */
    public static boolean tableExists(SQLiteDatabase db, String table) {
        boolean exists = false;

        final String id = "tableExists_" + table;
        PrefsCache prefsCache = PrefsCache.getInstance();
        if (!prefsCache.contains(id)) {
            final String column = "tbl_name";
            // The table name is bound as an argument. Any matching row in sqlite_master means the
            // table exists.
            final Cursor cursor = db.rawQuery("SELECT DISTINCT " + column + " FROM sqlite_master WHERE " + column + " = ?", new String[] {table});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exists = true;
                }
                cursor.close();
            }
            // A false result is cached too, so a missing table is not looked up again.
            prefsCache.put(id, exists);
        } else {
            exists = prefsCache.get(id, false);
        }
        return exists;
    }

    /**
     * Tests for a column by selecting it. Any Throwable, such as a missing table or column, yields
     * false; otherwise a non-null cursor yields true even if the table has no rows.
     */
    public static boolean fieldExists(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = false;
        // Table and field names are inserted as SQL text; "LIMIT 0,1" asks for at most one row
        // from offset 0.
        String selectQuery = "SELECT " + fieldName + " FROM " + tableName + " LIMIT 0,1";
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {

                isExist = true;
                cursor.close();
            }
        }catch (Throwable ignore){}
        return isExist;
    }


    /**
     * Only net.sqlcipher SQLException is caught and logged, so a migration step that fails, for
     * example on a duplicate column, does not stop the ones after it. Other exceptions still
     * propagate.
     */
    public static void updateDB(SQLiteDatabase db, String query) {
        try {
            db.execSQL(query);
        } catch (SQLException e) {
            Log.e(TAG, "updateDB", e);
        }


    }

    /**
     * Builds the schema at the current DATABASE_VERSION in one pass. Each table's columns must
     * match what the onUpgrade chain produces, or new installs and upgraded installs will differ.
     * Any error thrown here propagates out of onCreate or clearDatabase.
     */
    private static void createDbTables(SQLiteDatabase db) {
        // Includes the calendar, sync and synchronised_ext columns that older files receive from
        // the "< 4", "< 5" and "< 13" blocks.
        db.execSQL("CREATE TABLE EventFavorites ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "serial INTEGER UNIQUE, " +
                "pid TEXT, " +
                "reminder INTEGER DEFAULT(0), " +
                "title TEXT, " +
                "subtitle TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "calendar_event_id INTEGER DEFAULT(0), " +
                "calendar_id INTEGER DEFAULT(0), " +
                "active INTEGER DEFAULT(1), " +
                "synchronised INTEGER DEFAULT(0), " +
                "synchronised_ext INTEGER DEFAULT(0) " +
                ");"
        );
        db.execSQL("CREATE TABLE IndexFavorites ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "serial INTEGER UNIQUE, " +
                "pid TEXT, " +
                "name TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "active INTEGER DEFAULT(1), " +
                "synchronised INTEGER DEFAULT(0), " +
                "synchronised_ext INTEGER DEFAULT(0) " +
                ");"
        );
        db.execSQL("CREATE TABLE VenueFavorites ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "serial INTEGER UNIQUE, " +
                "pid TEXT, " +
                "name TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "active INTEGER DEFAULT(1), " +
                "synchronised INTEGER DEFAULT(0), " +
                "synchronisedext INTEGER DEFAULT(0) " +
                ");"
        );
        // NoteFavorites has no UNIQUE on serial, unlike the other favorites tables, so one serial
        // can hold several notes.
        db.execSQL("CREATE TABLE NoteFavorites ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "serial INTEGER, " +
                "pid TEXT, " +
                "type TEXT, " +
                "note TEXT, " +
                "rating FLOAT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "active INTEGER DEFAULT(1), " +
                "synchronised INTEGER DEFAULT(0) " +
                ");");
        db.execSQL("CREATE TABLE AttendeeFavorites ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "serial INTEGER UNIQUE, " +
                "pid TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "active INTEGER DEFAULT(1), " +
                "synchronised INTEGER DEFAULT(0), " +
                "synchronised_ext INTEGER DEFAULT(0) " +
                ");"
        );
        // The type column is created here directly; older files get it from the "< 22" block.
        db.execSQL("CREATE TABLE FeedbackAnswers ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pid TEXT, " +
                //Event serial
                "event_Serial TEXT, " +
                // Feedback type
                "type TEXT, " +
                //feedback set id
                "set_id INTEGER, " +
                "question_serial INTEGER, " +
                "ANSWER TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "synchronised INTEGER DEFAULT(0) " +
                ");"
        );
        db.execSQL("CREATE TABLE DirectMessages ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "other_attendee_serial INTEGER, " +
                "sent INTEGER, " + //true if the user is the sender and false if is the recipient.
                "pid TEXT, " +
                "message TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "synchronised INTEGER DEFAULT(0), " +
                "read INTEGER DEFAULT(0), " +
                "uuid TEXT UNIQUE " +
                " );"
        );
        // Uses the current statement, whereas onUpgrade starts from CREATE_v7 and adds columns.
        db.execSQL(SessionLiveStreamMessages.CREATE_TABLE);
        //active polls table
        db.execSQL("CREATE TABLE SessionLivePolls ( " +
                "_id INTEGER PRIMARY KEY, " +
                "session_id TEXT, " +
                "pid TEXT, " +
                "question TEXT, " +
                "type TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                //options stores a JSON array with every poll option.
                "options TEXT, " +
                "results TEXT, " +
                "num_users INTEGER, " +
                "answers TEXT, " +
                //True if the answers weren't sent to the server.
                "answers_sent INTEGER DEFAULT(0), " +
                "time_open TIMESTAMP, " +
                "time_close TIMESTAMP, " +
                "active INTEGER DEFAULT(1), " +
                "group_id INTEGER, " +
                "chart_type TEXT, " +
                "pvalue TEXT" +
                ");"
        );
        // Same definition the "< 21" block uses, including temp, so new files need no "< 25" step.
        db.execSQL("CREATE TABLE Lead ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "pid TEXT, " +
                "first_name TEXT, " +
                "last_name TEXT, " +
                "picture_url TEXT, " +
                "search TEXT, " +
                "active INTEGER, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "synchronised INTEGER DEFAULT(0), " +
                "additional_info_synced INTEGER DEFAULT(0), " +
                "badge_code TEXT," +
                "uuid TEXT, " +
                "temp INTEGER DEFAULT(0),  " +
                "UNIQUE (pid, uuid) " +
                ");");

        db.execSQL("CREATE TABLE LeadDataExtension ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pid TEXT, " +
                "serial_ref INTEGER, " +
                "key TEXT, " +
                "value TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "synchronised INTEGER DEFAULT(0),  " +
                "UNIQUE (pid , serial_ref , key)  " +
                ");");

        db.execSQL("CREATE TABLE GameUserAction ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pid TEXT, " +
                "action_type TEXT, " +
                "ref TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "synchronised INTEGER DEFAULT(0) " +
                ");");

        db.execSQL("CREATE TABLE aux_attendee_data ( " +
                "serial INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " +
                "table_name TEXT, " +
                "serial_ref TEXT NOT NULL, " +
                "title TEXT, " +
                "subtitle TEXT, " +
                "key TEXT NOT NULL, " +
                "picture_url TEXT, " +
                "link TEXT, " +
                "value TEXT, " +
                "grouping TEXT, " +
                "sort_order INTEGER, " +
                "UNIQUE (serial_ref , key) " +
                ");");

        db.execSQL("CREATE TABLE sync_tags ( " +
                "active INTEGER, " +
                "serial TEXT PRIMARY KEY, " +
                "synced INTEGER " +
                ");");

        db.execSQL("CREATE TABLE attendee_sync_time ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " +
                "serial_ref TEXT NOT NULL, " +
                "sync_time INTEGER " +
                ");");


        //Meetings
        db.execSQL(Meeting.CREATE_TABLE);
        //end


        //start Social
        db.execSQL("CREATE TABLE social_messages (uuid TEXT PRIMARY KEY  NOT NULL , author_id TEXT, date DATETIME, like_count INTEGER, comment_count INTEGER, large_image_url TEXT, small_image_url TEXT, image_path TEXT, anonymous INTEGER, visible INTEGER, message TEXT)");
        db.execSQL("CREATE TABLE messages_sync (message_uuid TEXT PRIMARY KEY  NOT NULL,synced INTEGER DEFAULT (0) )");
        db.execSQL("CREATE TABLE user_likes (message_uuid TEXT PRIMARY KEY  NOT NULL , value INTEGER, synced INTEGER DEFAULT (0))");
        db.execSQL("CREATE TABLE social_likes (message_uuid TEXT NOT NULL , attendee_uuid TEXT,user_name TEXT, PRIMARY KEY (message_uuid,attendee_uuid))"); // users who liked the message
        db.execSQL("CREATE TABLE social_comment (uuid TEXT PRIMARY KEY  NOT NULL , parent_uuid TEXT, message TEXT, status TEXT, attendee_id INTEGER, anonymous INTEGER, visible INTEGER, synced INTEGER, date DATETIME)");
        db.execSQL("CREATE TABLE meeting_attendee_links (meeting_serial integer NOT NULL, attendee_serial integer NOT NULL,PRIMARY KEY (attendee_serial,meeting_serial))");
        db.execSQL(MeetingAttendee.CREATE_TABLE);
        db.execSQL("CREATE TABLE FootFallTracking ( " +
                "uuid TEXT PRIMARY KEY, " +
                "pid TEXT, " +
                "lat DOUBLE, " +
                "lng DOUBLE, " +
                "level INTEGER, " +
                "rssi INTEGER, " +
                "beacon_major TEXT, " +
                "timestamp TIMESTAMP " +
                ");"
        );
        db.execSQL("CREATE TABLE hash_tag_message_links (hash_tag_id  integer NOT NULL, message_id text, PRIMARY KEY (hash_tag_id,message_id))");
        db.execSQL("CREATE TABLE hash_tags (_id  integer NOT NULL PRIMARY KEY AUTOINCREMENT, hash_tag text UNIQUE)");
        db.execSQL("CREATE TABLE deleted (deleted_serial TEXT PRIMARY KEY NOT NULL, synced INTEGER DEFAULT (0) )");
        //end
        Reflect.BuildClass.withClassNameSetting("CONFIG_favorites_createDbTable_class")
                .setParameters(db).runConstructor();

        //meetings extra
        db.execSQL(Meeting.CREATE_TABLE_EXTRAS);


    }

    /**
     * Drops every table it names and then rebuilds from createDbTables. Tables not named here,
     * such as the meeting tables, are left in place.
     */
    private static void clearDatabase(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS EventFavorites");
        db.execSQL("DROP TABLE IF EXISTS IndexFavorites");
        db.execSQL("DROP TABLE IF EXISTS VenueFavorites");
        db.execSQL("DROP TABLE IF EXISTS NoteFavorites");
        db.execSQL("DROP TABLE IF EXISTS AttendeeFavorites");
        db.execSQL("DROP TABLE IF EXISTS FeedbackAnswers");
        db.execSQL("DROP TABLE IF EXISTS DirectMessages");
        db.execSQL("DROP TABLE IF EXISTS SessionLiveStreamMessages");
        db.execSQL("DROP TABLE IF EXISTS SessionLivePolls");
        db.execSQL("DROP TABLE IF EXISTS Lead");
        db.execSQL("DROP TABLE IF EXISTS LeadDataExtension");
        db.execSQL("DROP TABLE IF EXISTS GameUserAction");
        db.execSQL("DROP TABLE IF EXISTS sync_tags");
        db.execSQL("DROP TABLE IF EXISTS aux_attendee_data");
        db.execSQL("DROP TABLE IF EXISTS attendee_sync_time");
        db.execSQL("DROP TABLE IF EXISTS FootFallTracking");
        db.execSQL("DROP TABLE IF EXISTS social_messages");
        db.execSQL("DROP TABLE IF EXISTS hash_tags");
        db.execSQL("DROP TABLE IF EXISTS hash_tag_message_links");
        db.execSQL("DROP TABLE IF EXISTS user_likes");
        db.execSQL("DROP TABLE IF EXISTS social_comment");
        db.execSQL("DROP TABLE IF EXISTS deleted");
        db.execSQL("DROP TABLE IF EXISTS user_likes");
        db.execSQL("DROP TABLE IF EXISTS social_likes");
        db.execSQL("DROP TABLE IF EXISTS messages_sync");

        // Recreating right after the drops leaves the file with the current schema within the same
        // onUpgrade call.
        createDbTables(db);

    }

    /**
     * The order matters: the old helper is closed first, and the legacy copy must finish before a
     * helper exists for the encrypted file.
     */
    private void open() {
        close();
        // Runs only when the encrypted file is absent, the legacy file exists and sDbEnc is
        // already set. On the first open from getInstance, sDbEnc is usually still null, so the
        // copy is skipped.
        encryptLegacyDb();
        // The new helper stays unopened until getdb calls getWritableDatabase with a passphrase.
        mDbHelper = new DatabaseHelper();
    }

    /**
     * Migration from unencrypted database.
     */
    private void encryptLegacyDb(){
        Context context = Controller.getContext();
        File userDataFile = context.getDatabasePath(DATABASE_NAME);
        File legacyDataFile = context.getDatabasePath(LEGACY_DATABASE_NAME);

        //Migrate.
        if (!userDataFile.exists()
                && legacyDataFile.exists()
                && sDbEnc != null){
            // The legacy file is opened with SQLCipher's openOrCreateDatabase, with no cursor
            // factory.
            SQLiteDatabase legacy = SQLiteDatabase.
                    openOrCreateDatabase(legacyDataFile, "", null);
            // The encrypted file is attached under the schema name "encrypted" with sDbEnc as its
            // key; the passphrase is placed directly into the SQL text.
            String sql = "ATTACH DATABASE '" + userDataFile.getAbsolutePath()
                    + "' AS encrypted KEY '" + sDbEnc + "';";
            legacy.rawExecSQL(sql);
            // sqlcipher_export copies the legacy schema and rows into the attached encrypted
            // database, and the DETACH below closes that link.
            legacy.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            legacy.rawExecSQL("DETACH DATABASE encrypted;");
            // The version is read before closing because the export does not carry the schema
            // version over. Without setVersion below, the helper would see version 0 and run
            // onCreate over the copied tables.
            int version = legacy.getVersion();
            legacy.close();

            // Delete legacy data and update version.
            legacyDataFile.delete();
            SQLiteDatabase encrypted = SQLiteDatabase
                    .openOrCreateDatabase(userDataFile, sDbEnc, null);
            // With the version copied, the next getWritableDatabase runs onUpgrade from the legacy
            // version rather than onCreate.
            encrypted.setVersion(version);
            encrypted.close();

        }
    }
    /**
     * Removes the encrypted file and resets the shared state. The stored wrapped passphrases are
     * dropped only if the file was actually deleted, so a file that survives keeps the key that
     * opens it.
     */
    public void deleteDB() {
        File db = Controller.getContext().getDatabasePath(DATABASE_NAME);
        if (db != null) {
            boolean deleted = db.delete();
            if (deleted) {
                PrefsGlobal.getInstance().remove(PREF_DB_ENC);
                PrefsGlobal.getInstance().remove(PREF_DB_ENC_NEW);
            }
        }
        // Closes the helper after the file is deleted, then clears the singleton and passphrase.
        // The next getdb derives a new passphrase, and the next getInstance builds a new object.
        close();
        instance = null;
        sDbEnc = null;
    }

    /**
     * A no-op before the first open(); afterwards it closes the helper's open database, if any.
     */
    private void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Returns a writable database, deriving the passphrase on first use. If derivation leaves
     * sDbEnc null it becomes an empty string before opening.
     */
    public SQLiteDatabase getdb() {
        if (sDbEnc == null) {
            generateDbEncKey(Controller.getContext());
            Log.dev(TAG, "sDbEnc " + (TextUtils.isEmpty(sDbEnc) ? "empty" : "set"));
        }
        SQLiteDatabase d;
        if (sDbEnc == null) {
            sDbEnc = "";
        }
        try {
            // This call can run onCreate or onUpgrade. It throws SQLiteException when the file
            // can't be opened with this passphrase, for example after the stored key was lost.
            d = mDbHelper.getWritableDatabase(sDbEnc);
        } catch (SQLiteException ee) {
            // Recovery discards all stored user data: the file and key preferences are deleted,
            // this object gets a fresh helper, and a new key is made for a new empty file. A
            // second failure is not caught.
            deleteDB();
            open();
            // deleteDB cleared the passphrase: derive the new one the next calls use
            generateDbEncKey(Controller.getContext());
            d = mDbHelper.getWritableDatabase(sDbEnc);
        }
        return d;
    }


    /**
     * Preference key for the seed-based wrapped passphrase; prefixing with the class name keeps it
     * apart from other keys in PrefsGlobal.
     */
    private static final String PREF_DB_ENC = UserData.class.getName() + ".PREF_DB_ENC";
    /**
     * Preference key for the passphrase wrapped with AesCbcWithIntegrity keys, which new installs
     * use.
     */
    private static final String PREF_DB_ENC_NEW = UserData.class.getName() + ".PREF_DB_ENC_NEW";
    //Randomnes for key generation.
    private static final String RANDOMNESS1 = "vinegar", RANDOMNESS2 = "dijon";
    /**
     * Appended to the first stored string before key derivation. Changing this or the RANDOMNESS
     * keys changes the derived keys, so a stored PREF_DB_ENC_NEW value could no longer be
     * decrypted.
     */
    private static final String PASSWORD_SEPARATOR = ":sorry";
    /**
     * Cached keys from calcEncryptionKey; null until a derivation succeeds.
     */
    private static AesCbcWithIntegrity.SecretKeys sSecretKeys = null;

    /**
     * Calculates a key based on 2 random strings.
     * @return Key to derive a key.
     */
    private static AesCbcWithIntegrity.SecretKeys calcEncryptionKey(){
        // The two stored strings are read only once per process, and the derived keys are reused
        // afterwards.
        if (sSecretKeys == null) {
            String randomness1 = PrefsGlobal.getInstance().get(RANDOMNESS1, null);
            String randomness2 = PrefsGlobal.getInstance().get(RANDOMNESS2, null);
            try {
                // If either string is missing, both are regenerated and saved together, so the
                // password and salt always come from the same pair. editor.apply writes them
                // asynchronously.
                if (randomness1 == null || randomness2 == null) {
                    randomness1 = StringUtil.randomReadableString(64);
                    randomness2 = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
                    SharedPreferences.Editor editor = PrefsGlobal.getInstance().getSharedPrefs().edit();
                    editor.putString(RANDOMNESS1, randomness1);
                    editor.putString(RANDOMNESS2, randomness2);
                    editor.apply();
                }
                // The first string plus PASSWORD_SEPARATOR is the password and the second is the
                // salt; the same pair always yields the same keys.
                sSecretKeys = AesCbcWithIntegrity.generateKeyFromPassword(randomness1 + PASSWORD_SEPARATOR, randomness2);
            } catch (Exception e) {
                // On failure the error is logged and sSecretKeys stays null, so the method returns
                // null and the next call tries again.
                com.pritelor.core.util.Log.wtf(TAG, com.pritelor.core.util.Log.currentMethodName(), e);
            }
        }
        return sSecretKeys;
    }

    /**
     * Fills sDbEnc once and does nothing while it is non-null. A stored PREF_DB_ENC value takes
     * the seed-based path; otherwise PREF_DB_ENC_NEW is decrypted, or created on first use. Any
     * exception leaves an empty passphrase.
     */
    public static void generateDbEncKey(Context context) {
        if (sDbEnc == null) {
            // A null or empty stored value sends control to the PREF_DB_ENC_NEW branch below.
            sDbEnc = PrefsGlobal.getInstance().get(PREF_DB_ENC, null);

            try {
                if (!TextUtils.isEmpty(sDbEnc)) {
                    // The seed comes from the string resource db_enc_seed, so the same resource
                    // value is needed to unwrap a stored PREF_DB_ENC value.
                    final String SEED = context.getString(R.string.db_enc_seed);

                    Cipher c;
                    // Uses the BC provider with AES in ECB mode and PKCS7 padding to unwrap the
                    // stored key.
                    c = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                    //Generate SecretKey
                    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                    // PBKDF2 with 1000 iterations and a fixed salt gives a 256-bit key, so a given
                    // seed always yields the same key.
                    KeySpec spec = new PBEKeySpec(SEED.toCharArray(), "1234".getBytes(), 1000, 256);
                    SecretKey key = factory.generateSecret(spec);

                    if (TextUtils.isEmpty(sDbEnc)) {
                        byte[] key2 = Util.generateKey().getEncoded();
                        sDbEnc = Base64.encodeToString(key2, Base64.NO_WRAP);

                        c.init(Cipher.ENCRYPT_MODE, key);
                        //Encrypt the key
                        byte[] encryptedKey = c.doFinal(key2);
                        String s = Base64.encodeToString(encryptedKey, Base64.NO_WRAP);
                        PrefsGlobal.getInstance().put(PREF_DB_ENC, s);
                    } else {
                        //Decrypt
                        c.init(Cipher.DECRYPT_MODE, key);

                        // The stored Base64 text is decoded, decrypted to the raw key bytes and
                        // Base64-encoded again; that text is the SQLCipher passphrase.
                        byte[] encryptedKey = Base64.decode(sDbEnc, Base64.NO_WRAP);
                        byte[] key2 = c.doFinal(encryptedKey);

                        sDbEnc = Base64.encodeToString(key2, Base64.NO_WRAP);
                    }
                } else {
                    // Either branch here uses keys from calcEncryptionKey to wrap or unwrap the
                    // passphrase stored under PREF_DB_ENC_NEW.
                    String s = PrefsGlobal.getInstance().get(PREF_DB_ENC_NEW, null);
                    AesCbcWithIntegrity.SecretKeys keys = calcEncryptionKey();
                    if (TextUtils.isEmpty(s)) {
                        // First use: a new passphrase from StringUtil.secureUuid is encrypted and
                        // stored as the string form of the ciphertext, IV and MAC.
                        sDbEnc = StringUtil.secureUuid();

                        String sharedPrefVal =
                                AesCbcWithIntegrity.encrypt(sDbEnc, keys).toString();

                        PrefsGlobal.getInstance().put(PREF_DB_ENC_NEW, sharedPrefVal);

                    } else {
                        AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac =
                                new AesCbcWithIntegrity.CipherTextIvMac(s);
                        // Later uses parse that stored string back into CipherTextIvMac and
                        // decrypt it, which yields the same passphrase as before.
                        sDbEnc = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                    }
                }
            } catch (Exception e) {
                // Any failure in either path is logged and leaves an empty passphrase, which getdb
                // then opens the database with.
                Log.e(TAG, "getdb", e);
                sDbEnc = "";
            }
        }
    }

    /**
     * Logging tag for this class, used by the static methods above.
     */
    private static final String TAG = UserData.class.getName();
    /**
     * A public static field with no assignment in the code shown here.
     */
    public static ProgressDialog progressDialogSync;

    /**
     * Returns the favorite status of the given model object.
     *
     * @return The status reported by the matching favorites table,
     * or -1 if the object type is not supported.
     */
    public static int getFavoriteStatus(Context context, String objectType, int objectSerial) {
        // -1 is returned for any objectType not matched below. objectType must not be null, since
        // equals is called on it.
        int status = -1;

        // Each supported type string maps to its own favorites table class; "event_type" maps to
        // IndexFavorites.
        if (objectType.equals("event")) {
            status = EventFavorites.getFavoriteStatus(objectSerial);
        } else if (objectType.equals("event_type")) {
            status = IndexFavorites.getFavoriteStatus(objectSerial);
        } else if (objectType.equals("venue")) {
            status = VenueFavorites.getFavoriteStatus(objectSerial);
        } else if (objectType.equals("attendee")) {
            status = AttendeeFavorites.getFavoriteStatus(objectSerial);
        }

        return status;
    }

    /**
     * Returns the serials of the current pid's rows whose active value is at least 1, joined by
     * commas. For example, rows (serial 4, active 1) and (serial 9, active 0) give "4". Table and
     * column names become SQL text; only the pid is bound.
     */
    protected static String getActiveSerialCSV(String tableName, String serialColumn, String pidColumn, String activeColumn) {
        String str;
        SQLiteDatabase db = UserData.getInstance().getdb();
        // Get CSV of active serials
        String selection = pidColumn + " = ? AND " + activeColumn + " >= 1";
        String[] selectionArgs = new String[]{
                Model.getPid()
        };
        // No ordering is requested, so the order of the serials follows SQLite's scan order.
        Cursor cursor = db.query(
                tableName,
                new String[]{serialColumn},
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        // An empty result gives an empty string. The cursor is closed after reading, which still
        // holds only if getCSVStringFromCursorFirstItem returns normally.
        str = getCSVStringFromCursorFirstItem(cursor);
        cursor.close();
        return str;
    }

    /**
     * Like getActiveSerialCSV, but drops serials listed in inCSV. For example, inCSV "3, 7" splits
     * into "3" and " 7", which are trimmed and bound to "?,?", giving arguments pid, "3", "7".
     */
    protected static String getActiveSerialCSVNotIn(String tableName, String serialColumn, String pidColumn, String activeColumn,String inCSV) {
        String str;
        SQLiteDatabase db = UserData.getInstance().getdb();
        // Get CSV of active serials not in the given list
        // One ? per value of the list: a single ? bound to the whole CSV text excluded nothing
        String[] values = TextUtils.isEmpty(inCSV) ? new String[0] : inCSV.split(",");
        // placeholders and selectionArgs are filled in the same loop, so the count of "?" after
        // NOT IN always equals the count of values after the pid.
        StringBuilder placeholders = new StringBuilder();
        String[] selectionArgs = new String[values.length + 1];
        selectionArgs[0] = Model.getPid();
        for (int i = 0; i < values.length; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
            selectionArgs[i + 1] = values[i].trim();
        }
        // An empty or null inCSV leaves the NOT IN list without placeholders, and only the pid is
        // bound.
        String selection = pidColumn + " = ? AND " + activeColumn + " >= 1 and " + serialColumn + " NOT IN ( " + placeholders + " )";
        Cursor cursor = db.query(
                tableName,
                new String[]{serialColumn},
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        str = getCSVStringFromCursorFirstItem(cursor);
        cursor.close();
        return str;
    }

    //Takes first value
    public static String getCSVStringFromCursorFirstItem(Cursor cursor) {
        // Reads column 0 of each remaining row, comma-separated with no trailing comma; rows 12
        // and 15 give "12,15". Iteration starts from the cursor's current position, and a NULL
        // value would be appended as the text "null".
        StringBuilder buf = new StringBuilder();
        while (cursor.moveToNext()) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(cursor.getString(0));
        }
        return buf.toString();
    }

    /**
     * Preference key names exposed as constants; this class does not read or write them itself.
     */
    public static final String PREF_RANKING_POPUP_FIRSTTIME = "RANKING_POPUP_firsttime";
    public static final String PREF_SYNCTOWEB_FIRSTTIME = "SYNCTOWEB_firsttime";
}
