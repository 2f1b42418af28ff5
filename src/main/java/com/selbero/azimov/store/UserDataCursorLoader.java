package com.selbero.azimov.store;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

/**
 * A cursor loader whose query runs on the user database instead of the event database.
 */
public class UserDataCursorLoader extends SqlCursorLoader {

    private final SqlQuery mQuery;

    public UserDataCursorLoader(Context context, SqlQuery query) {
        super(context, query);
        mQuery = query;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = UserData.getInstance().getdb().rawQuery(mQuery.getSql(), mQuery.getArgs());
        cursor.getCount();
        return cursor;
    }
}
