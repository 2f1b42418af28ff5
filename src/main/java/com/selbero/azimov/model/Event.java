package com.selbero.azimov.model;

import com.selbero.azimov.util.Projection;

/**
 * An event (session) of the event database.
 */
public class Event extends DataObject {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "event";

    /**
     * The projection of the event lists. Its columns depend on the open database, so it is built
     * on first use and dropped when another database is opened.
     */
    private static Projection sProjectionEvents;

    public Event() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void do_hydrate() {
        // Nothing here
    }

    /**
     * Drops the projection built for the previous database.
     */
    public static void clearProjection() {
        sProjectionEvents = null;
    }
}
