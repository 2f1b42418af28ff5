package com.selbero.azimov.model.userData;

/**
 * The messages of the live streams of sessions, table SessionLiveStreamMessages of the user
 * database.
 */
public final class SessionLiveStreamMessages {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "SessionLiveStreamMessages";

    /**
     * The table as created by user database version 7. Versions 10, 11 and 15 add visible,
     * orig_uuid and anonymous to it.
     */
    public static final String CREATE_v7 = "CREATE TABLE " + TABLE_NAME + " ( " +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "session_id TEXT, " +
            "pid TEXT, " +
            "attendee_serial INTEGER, " +
            "author TEXT, " +
            "message TEXT, " +
            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "synchronised INTEGER DEFAULT(0), " +
            "uuid TEXT UNIQUE" +
            " );";

    /**
     * The table at the current user database version
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "session_id TEXT, " +
            "pid TEXT, " +
            "attendee_serial INTEGER, " +
            "author TEXT, " +
            "message TEXT, " +
            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "synchronised INTEGER DEFAULT(0), " +
            "uuid TEXT UNIQUE, " +
            "visible INTEGER DEFAULT(1), " +
            "orig_uuid TEXT, " +
            "anonymous INTEGER DEFAULT(0)" +
            " );";

    private SessionLiveStreamMessages() {
    }
}
