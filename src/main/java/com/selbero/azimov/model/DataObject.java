package com.selbero.azimov.model;

/**
 * Base of the objects kept in the event database: each subclass names its table and fills itself
 * from it.
 */
public abstract class DataObject {

    /** The row's serial, -1 when the object is not a row */
    protected long mSerial = -1;

    public DataObject() {
    }

    public DataObject(long serial) {
        mSerial = serial;
    }

    public long serial() {
        return mSerial;
    }

    /**
     * @return the event database table of this object
     */
    public abstract String getTableName();

    /**
     * Fills the object's fields from its table row.
     */
    protected abstract void do_hydrate();
}
