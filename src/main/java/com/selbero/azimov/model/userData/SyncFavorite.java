package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;

import java.util.Collection;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A favourite as the favourites sync reads it from the server: the object, its active value
 * (1 favourite, 0 removed) and when it was set. Also holds the sync steps shared by the
 * favourites tables (EventFavorites, IndexFavorites, VenueFavorites, AttendeeFavorites).
 *
 * @param <T> the type of the object
 */
public class SyncFavorite<T> {

    private final Date mDate;
    private final T mObject;
    private final int mActive;

    public SyncFavorite(Date date, T object, int active) {
        mDate = date;
        mObject = object;
        mActive = active;
    }

    /**
     * @return when the favourite was set, null when the server's timestamp was unreadable
     */
    public Date getDate() {
        return mDate;
    }

    public T getObject() {
        return mObject;
    }

    public int getActive() {
        return mActive;
    }

    /**
     * The rows of the current pid whose flag column is 0.
     *
     * @return a cursor of _id, serial, timestamp (UTC "yyyy-MM-dd HH:mm:ss") and active
     */
    static Cursor getUnSynchronised(String tableName, String flagColumn) {
        return UserData.getInstance().getdb().rawQuery(
                "SELECT _id, serial, timestamp, active FROM " + tableName
                        + " WHERE pid = ? AND " + flagColumn + " = 0 ORDER BY _id",
                new String[]{Model.getPid()});
    }

    /**
     * Sets the flag column of the rows with the given ids to 1; null or no ids change nothing.
     */
    static void setSynchronised(String tableName, String flagColumn, Collection<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        String[] args = new String[ids.size()];
        int i = 0;
        for (Integer id : ids) {
            args[i++] = String.valueOf(id);
        }
        ContentValues values = new ContentValues();
        values.put(flagColumn, 1);
        UserData.getInstance().getdb().update(tableName, values,
                "_id IN (" + placeholders(args.length) + ")", args);
    }

    /**
     * Writes a favourite the server sent: the row of the serial gets the active value, the
     * timestamp and the synchronised flag, and is added when there is none.
     *
     * @param values more columns to write (a name, for example), or null
     */
    static void write(String tableName, long serial, int synchronised, int active, String timestamp,
                      ContentValues values) {
        SQLiteDatabase db = UserData.getInstance().getdb();
        ContentValues row = values != null ? values : new ContentValues();
        row.put("pid", Model.getPid());
        row.put("active", active);
        row.put("synchronised", synchronised);
        if (!TextUtils.isEmpty(timestamp)) {
            row.put("timestamp", timestamp);
        }
        if (db.update(tableName, row, "serial = ?", new String[]{String.valueOf(serial)}) == 0) {
            row.put("serial", serial);
            db.insert(tableName, null, row);
        }
    }

    /**
     * @return "?,?,..." with n question marks
     */
    static String placeholders(int n) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        return sql.toString();
    }
}
