package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

/**
 * A venue category of the event database.
 */
public class VenueCategory {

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
}
