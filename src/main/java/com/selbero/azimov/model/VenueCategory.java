package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

/**
 * A venue category of the event database.
 */
public class VenueCategory extends DataObject {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "venue_category";

    public VenueCategory(int serial) {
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

    public String picture_url() {
        return getString("picture_url");
    }

    /**
     * @return true when the event database has no venue category
     */
    public static boolean isEmpty(Context context) {
        Cursor cursor = Database.getDB().query("SELECT serial FROM venue_category LIMIT 1");
        try {
            return cursor == null || !cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the venue categories in the order the event sets: columns _id (the serial) and name.
     */
    public static SqlCursorLoader categoriesCursorLoader(Context context) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT serial _id, name FROM venue_category ORDER BY sort_order, name");
        return new SqlCursorLoader(context, query);
    }
}
