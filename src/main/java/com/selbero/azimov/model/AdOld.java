package com.selbero.azimov.model;

/**
 * An advertising banner of the event database (table advertising_banners).
 */
public class AdOld extends DataObject {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "advertising_banners";

    public AdOld(int serial) {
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
