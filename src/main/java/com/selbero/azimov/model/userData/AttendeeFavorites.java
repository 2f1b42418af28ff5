package com.selbero.azimov.model.userData;

import android.database.Cursor;

import com.selbero.azimov.model.Attendee;

import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The favourite attendees of the user, table AttendeeFavorites of the user database.
 */
public final class AttendeeFavorites {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "AttendeeFavorites";

    private AttendeeFavorites() {
    }

    /**
     * @return the active value of the attendee's favourite row for the current pid, 0 without one
     */
    public static int getFavoriteStatus(int serial) {
        return EventFavorites.getActiveStatus(TABLE_NAME, serial);
    }

    /**
     * Marks the attendee as a favourite of the current pid, or removes the mark.
     */
    public static void setFavorite(long serial, boolean favorite) {
        EventFavorites.setActive(TABLE_NAME, serial, favorite);
    }

    /**
     * @return the serials of the current pid's favourite attendees, in the order they were marked
     */
    public static List<Long> getFavoriteSerials() {
        return EventFavorites.getActiveSerials(TABLE_NAME);
    }

    /**
     * Upgrade to user database version 15: the attendee column attendee_id becomes serial, as in
     * the other favourites tables. SQLite cannot rename a column, so the table is rebuilt with the
     * rows copied over. Runs inside the upgrade transaction.
     */
    public static void renameAttendeeIdToSerial(SQLiteDatabase db) {
        if (!UserData.fieldExists(db, TABLE_NAME, "attendee_id")) {
            return;
        }
        db.execSQL("CREATE TABLE AttendeeFavorites_new ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "serial INTEGER UNIQUE, " +
                "pid TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "active INTEGER DEFAULT(1), " +
                "synchronised INTEGER DEFAULT(0) " +
                ");");
        db.execSQL("INSERT INTO AttendeeFavorites_new (_id, serial, pid, timestamp, active, synchronised) " +
                "SELECT _id, attendee_id, pid, timestamp, active, synchronised FROM " + TABLE_NAME);
        db.execSQL("DROP TABLE " + TABLE_NAME);
        db.execSQL("ALTER TABLE AttendeeFavorites_new RENAME TO " + TABLE_NAME);
    }

    /**
     * The column of the external sync flag
     */
    private static final String COL_SYNCHRONISED_EXT = "synchronised_ext";

    /**
     * @return the favourites of the current pid not yet sent to the favourites sync: _id, serial,
     * timestamp, active
     */
    public static Cursor getUnSynchronised() {
        return SyncFavorite.getUnSynchronised(TABLE_NAME, "synchronised");
    }

    /**
     * Marks the rows with the given ids as sent to the favourites sync.
     */
    public static void setSynchronised(List<Integer> ids) {
        SyncFavorite.setSynchronised(TABLE_NAME, "synchronised", ids);
    }

    /**
     * @return the favourites of the current pid not yet exported to an external service: _id,
     * serial, timestamp, active
     */
    public static Cursor getUnSynchronisedExt() {
        return SyncFavorite.getUnSynchronised(TABLE_NAME, COL_SYNCHRONISED_EXT);
    }

    /**
     * Marks the rows with the given ids as exported to an external service; null marks none.
     */
    public static void setSynchronisedExt(Set<Integer> ids) {
        SyncFavorite.setSynchronised(TABLE_NAME, COL_SYNCHRONISED_EXT, ids);
    }

    /**
     * Writes an attendee favourite the favourites sync received.
     */
    public static void addAttendee(Attendee attendee, int synchronised, int active, String timestamp) {
        SyncFavorite.write(TABLE_NAME, attendee.serial(), synchronised, active, timestamp, null);
    }

    /**
     * @param csv serials, comma-separated
     * @return the serials of the current pid's favourite attendees that are not in csv,
     * comma-separated
     */
    public static String getActiveAttendeesNotIn(String csv) {
        return UserData.getActiveSerialCSVNotIn(TABLE_NAME, "serial", "pid", "active", csv);
    }
}
