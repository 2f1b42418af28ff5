package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Pid;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The event catalogue of a multi-event guide, cached in the pid table of PersistentStorage: one
 * row per event, its "featured" column the state of the feed list it came in (0 events, 1
 * featured).
 */
public class CachePidTable {

    private static final String TABLE_NAME = "pid";

    private static CachePidTable sInstance;

    private final PersistentStorage mStorage = new PersistentStorage();

    /** The application context the storage was opened with */
    private final Context mContext;

    private CachePidTable(Context context) {
        mContext = context;
        mStorage.open(context);
    }

    public static synchronized CachePidTable getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new CachePidTable(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Replaces the cached events of one state by the pids, in their order.
     *
     * @param state 0 for the events, 1 for the featured events
     */
    public synchronized void refreshPids(ArrayList<Pid> pids, int state) {
        final SQLiteDatabase db = mStorage.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, "featured = ?", new String[]{String.valueOf(state)});
            for (Pid pid : pids) {
                final ContentValues values = new ContentValues();
                values.put("pid", pid.getId());
                values.put("title", pid.getTitle());
                values.put("time_start", pid.getStart_date());
                values.put("time_stop", pid.getEnd_date());
                values.put("city", pid.getCity());
                values.put("country", pid.getCountry());
                values.put("gps_lat", pid.getGps_lat());
                values.put("gps_lng", pid.getGps_lng());
                values.put("picture_url", pid.getImage());
                values.put("picture_thumb", pid.getThumbImage());
                values.put("background_image_url", pid.getBackgroundImage());
                values.put("description", pid.getDescription());
                values.put("website", pid.getWebsite());
                values.put("venue", pid.getVenue());
                values.put("active", pid.getActive());
                values.put("featured", state);
                values.put("category", pid.getCategory());
                values.put("original_id", pid.getOriginalId());
                values.put("registration_link", pid.getRegistration_link());
                values.put("original_code", pid.getOriginal_code());
                values.put("store_link", pid.getStore_link());
                values.put("password_reset_page_url", pid.getPassword_reset_page_url());
                values.put("auth_url", pid.getAuth_url());
                values.put("auth_token", pid.getAuth_token());
                values.put("login_required", pid.isLoginRequired() ? 1 : 0);
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @param state          0 for the events, 1 for the featured events
     * @param withComingSoon also the events not active yet (active 0)
     * @return the cached events of the state, in the feed's order
     */
    public synchronized ArrayList<Pid> getPids(int state, boolean withComingSoon) {
        final ArrayList<Pid> pids = new ArrayList<>();
        final Cursor cursor = mStorage.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME
                + " WHERE featured = ? AND active >= ? ORDER BY _id", new String[]{String.valueOf(state),
                withComingSoon ? "0" : "1"});
        try {
            while (cursor.moveToNext()) {
                pids.add(new Pid(cursor));
            }
        } finally {
            cursor.close();
        }
        return pids;
    }
}
