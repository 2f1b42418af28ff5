package com.selbero.azimov.model;

import android.database.Cursor;

import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the objects kept in the event database: each subclass names its table and fills itself
 * from it.
 */
public abstract class DataObject {

    /** The row's serial, -1 when the object is not a row */
    protected long mSerial = -1;

    /** The row's values by column name, read on first use; empty when there is no such row */
    private Map<String, String> mValues;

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

    /**
     * @return the type of this object, such as "venue": its table name
     */
    public String getType() {
        return getTableName();
    }

    /**
     * @return the value of a column of this object's row, null when the column is empty or the
     * row does not exist
     */
    public String getString(String column) {
        hydrate();
        return mValues.get(column);
    }

    public String name() {
        return getString("name");
    }

    /**
     * Opens the details screen of this object.
     */
    public void openDetails() {
        ReplaceInfoUtil.post(this);
    }

    /**
     * Reads the row of this object once, then lets the subclass fill its fields.
     */
    private synchronized void hydrate() {
        if (mValues != null) {
            return;
        }
        mValues = new HashMap<>();
        final SqliteDB db = Database.getDB();
        if (db == null) {
            return;
        }
        final Cursor cursor = db.query("SELECT * FROM " + getTableName() + " WHERE serial = ?",
                new String[]{String.valueOf(mSerial)});
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    mValues.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            cursor.close();
        }
        do_hydrate();
    }
}
