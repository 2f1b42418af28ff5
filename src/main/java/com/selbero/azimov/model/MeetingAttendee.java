package com.selbero.azimov.model;

/**
 * An attendee invited to a meeting, kept in the user database beside the meetings.
 */
public class MeetingAttendee {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "MeetingAttendee";

    /**
     * The meeting attendees table of the user database; meeting_attendee_links joins it to Meeting
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            "serial INTEGER PRIMARY KEY, " +
            "pid TEXT, " +
            "first_name TEXT, " +
            "last_name TEXT, " +
            "company TEXT, " +
            "title TEXT, " +
            "picture_url TEXT, " +
            "status TEXT " +
            ");";
}
