package com.selbero.azimov.model.userData;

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
}
