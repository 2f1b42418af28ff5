package com.selbero.azimov.model.userData;

import com.selbero.azimov.model.DataObject;

/**
 * A lead: a person whose badge the user scanned, kept in the table Lead of the user database.
 * Its type is "Lead", the table name.
 */
public class Lead extends DataObject {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "Lead";

    public Lead(long serial) {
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
}
