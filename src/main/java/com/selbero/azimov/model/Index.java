package com.selbero.azimov.model;

import android.text.TextUtils;

/**
 * An index entry (event type) of the event database: a category of events, such as a track or a
 * topic, which may have a venue of its own.
 */
public class Index extends DataObject {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "event_type";

    public Index(long serial) {
        super(serial);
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
     * @return the serial of the index's venue, 0 when it has none
     */
    public long venueRef() {
        final String ref = getString("venue_ref");
        return TextUtils.isEmpty(ref) ? 0 : Long.parseLong(ref);
    }

    /**
     * @return the serial of the index's venue, 0 when it has none (same as venueRef())
     */
    public long venue() {
        return venueRef();
    }
}
