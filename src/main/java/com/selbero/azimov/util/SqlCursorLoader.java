package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.selbero.azimov.model.Database;

/**
 * A cursor loader that runs a query on the event database instead of a content provider. Delivery,
 * reloading and closing of the cursors are CursorLoader's.
 */
public class SqlCursorLoader extends CursorLoader {

    /**
     * The query run on each load
     */
    private final SqlQuery mQuery;

    public SqlCursorLoader(Context context, SqlQuery query) {
        super(context);
        mQuery = query;
    }

    /**
     * Runs the query on the loader thread. The rows are counted here so that the cursor window is
     * filled before the cursor reaches the main thread. Gives null when no database is open.
     */
    @Override
    public Cursor loadInBackground() {
        SqliteDB db = Database.getDB();
        Cursor cursor = null;
        if (db != null) {
            cursor = db.query(mQuery);
            cursor.getCount();
        }
        return cursor;
    }
}
