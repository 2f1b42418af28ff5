package com.selbero.azimov;

import android.database.Cursor;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The guide's settings. A value is looked up, in order, in PrefsCache under the setting's cache id
 * (values put there for the open event database), in the settings table of the event database,
 * in a string resource of the same name, and is otherwise the default.
 */
public class Settings {

    private static final String TAG = "Settings";

    /**
     * The settings table of the event database: name TEXT PRIMARY KEY, value TEXT
     */
    private static final String TABLE_NAME = "settings";

    /**
     * Prefix of the PrefsCache ids of settings
     */
    private static final String CACHE_ID_PREFIX = "settings_";

    /**
     * The settings table of the open database, read once per database
     */
    private static final Map<String, String> sValues = new HashMap<>();

    /**
     * Whether sValues holds the table of the open database
     */
    private static boolean sLoaded = false;

    /**
     * @return the setting, or null if it is not set
     */
    public static String getString(String key) {
        return getString(key, null);
    }

    /**
     * @return the setting, or the default if it is not set
     */
    public static String getString(String key, String defaultValue) {
        String value = find(key, getStringCacheId(key, defaultValue));
        return value != null ? value : defaultValue;
    }

    /**
     * A setting read as a flag: "1", "true" and "yes" are true, "0", "false" and "no" are false
     * (any case). Without such a value a bool resource of the same name is used, then the default.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = find(key, getStringCacheId(key, String.valueOf(defaultValue)));
        if (value != null) {
            switch (value.trim().toLowerCase(Locale.US)) {
                case "1":
                case "true":
                case "yes":
                    return true;
                case "0":
                case "false":
                case "no":
                    return false;
            }
        }
        return Reflect.getResourceBoolean(key, defaultValue);
    }

    /**
     * A setting read as a number, e.g. "-90" or "12.5"; the default when it is not set or is not a
     * number.
     */
    public static double getDouble(String key, double defaultValue) {
        String value = find(key, getStringCacheId(key, String.valueOf(defaultValue)));
        if (value != null) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                Log.e(TAG, "Not a number: " + key + " = " + value);
            }
        }
        return defaultValue;
    }

    /**
     * The PrefsCache id of a setting read with the given default. A value put in PrefsCache under
     * this id (a string, or a boolean for a flag read with the default "false"/"true") is used
     * before anything else until the next database is opened, since PrefsCache is wiped then.
     */
    public static String getStringCacheId(String key, String defaultValue) {
        return CACHE_ID_PREFIX + key + "_" + defaultValue;
    }

    /**
     * @return true if the app talks to a test or development API instead of the live one
     */
    public static boolean isDebug() {
        return !getBoolean("is_live_api", true);
    }

    /**
     * Reads the settings table of the newly opened database.
     */
    public static synchronized void onDatabaseOpen() {
        sLoaded = false;
        load();
    }

    /**
     * @return the value from PrefsCache, the settings table or a string resource, or null
     */
    private static String find(String key, String cacheId) {
        Object cached = PrefsCache.getInstance().getSharedPrefs().getAll().get(cacheId);
        if (cached != null) {
            return String.valueOf(cached);
        }
        String value;
        synchronized (Settings.class) {
            load();
            value = sValues.get(key);
        }
        if (value == null) {
            value = Reflect.getResourceString(key);
        }
        return value;
    }

    /**
     * Reads the settings table once the event database is open. Before that the table is empty and
     * is read again on the next lookup.
     */
    private static void load() {
        if (sLoaded) {
            return;
        }
        sValues.clear();
        if (!Database.isDBOpened()) {
            return;
        }
        SqliteDB db = Database.getDB();
        try {
            if (SqliteDB.tableExistNoCache(db, TABLE_NAME)) {
                Cursor cursor = db.query("SELECT name, value FROM " + TABLE_NAME);
                while (cursor.moveToNext()) {
                    sValues.put(cursor.getString(0), cursor.getString(1));
                }
                cursor.close();
            }
            sLoaded = true;
        } catch (Exception e) {
            Log.e(TAG, "Could not read the settings table", e);
        }
    }
}
