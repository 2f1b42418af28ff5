package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.PersistentStorage;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The event categories of a multi-event guide's catalogue, cached in the pid_category table of
 * PersistentStorage. A feed category is {"id", "title", "count", "thumb_image"}; an event names
 * its category by that id.
 */
public class CachePidCategoryTable {

    private static final String TABLE_NAME = "pid_category";

    private static CachePidCategoryTable sInstance;

    private final PersistentStorage mStorage = new PersistentStorage();

    /** The application context the storage was opened with */
    private final Context mContext;

    private CachePidCategoryTable(Context context) {
        mContext = context;
        mStorage.open(context);
    }

    public static synchronized CachePidCategoryTable getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new CachePidCategoryTable(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void deleteCategories() {
        mStorage.getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    /**
     * Adds the feed's categories; entries that are not objects are left out.
     *
     * @param categories the feed's categories, may be null
     */
    public synchronized void addCategories(JSONArray categories) {
        if (categories == null) {
            return;
        }
        final SQLiteDatabase db = mStorage.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < categories.length(); i++) {
                final JSONObject category = categories.optJSONObject(i);
                if (category == null) {
                    continue;
                }
                final ContentValues values = new ContentValues();
                values.put("cat_id", category.optInt("id"));
                values.put("title", category.optString("title"));
                values.put("count", category.optInt("count"));
                values.put("thumb_image", category.optString("thumb_image", null));
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the cached categories' titles by category id, in the feed's order
     */
    public synchronized LinkedHashMap<Integer, String> getCategories() {
        final LinkedHashMap<Integer, String> categories = new LinkedHashMap<>();
        final Cursor cursor = mStorage.getReadableDatabase().rawQuery("SELECT cat_id, title FROM " + TABLE_NAME
                + " ORDER BY _id", null);
        try {
            while (cursor.moveToNext()) {
                categories.put(cursor.getInt(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return categories;
    }
}
