package com.selbero.azimov.model;

/**
 * A meeting the user arranged with other attendees. Meetings live in the user database, not in
 * the event database.
 */
public class Meeting extends DataObject {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "Meeting";

    /**
     * The meetings table of the user database
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            "serial INTEGER PRIMARY KEY, " +
            "pid TEXT, " +
            "name TEXT, " +
            "location TEXT, " +
            "description TEXT, " +
            "color TEXT, " +
            "top_right_image TEXT, " +
            "time_start TIMESTAMP, " +
            "time_stop TIMESTAMP, " +
            "active INTEGER DEFAULT(1), " +
            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "synchronised INTEGER DEFAULT(0) " +
            ");";

    /**
     * Extra key/value data of each meeting (added with user database version 29)
     */
    public static final String CREATE_TABLE_EXTRAS = "CREATE TABLE meeting_data_extension ( " +
            "meeting_serial INTEGER NOT NULL, " +
            "key TEXT NOT NULL, " +
            "value TEXT, " +
            "PRIMARY KEY (meeting_serial, key) " +
            ");";

    public Meeting() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void do_hydrate() {
        // Nothing here
    }
}
