/*
 * Wraps one private SharedPreferences file, named at construction, with typed get, put and remove
 * calls; each call fetches the file from the app context again, and each write goes through
 * apply(). getInstance lazily builds the shared "prefs_global" store, while subclasses pass their
 * own file name.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbero.azimov.Controller;

/**
 * The preferences kept across event DBs (the current DB, its path and version, accepted terms...).
 * Prefs and PrefsCache are the same store in files of their own.
 */
public class PrefsGlobal {
    /**
     * Holds only the global store; subclasses keep their own instances.
     */
    private static PrefsGlobal sInstance;

    private final String mFileName;

    protected PrefsGlobal(String fileName) {
        mFileName = fileName;
    }

    public static synchronized PrefsGlobal getInstance() {
        if (sInstance == null) {
            sInstance = new PrefsGlobal("prefs_global");
        }
        return sInstance;
    }

    public SharedPreferences getSharedPrefs() {
        // Controller.getContext() must be set before any store is used.
        return Controller.getContext().getSharedPreferences(mFileName, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return getSharedPrefs().contains(key);
    }

    public String get(String key, String defValue) {
        return getSharedPrefs().getString(key, defValue);
    }

    public boolean get(String key, boolean defValue) {
        return getSharedPrefs().getBoolean(key, defValue);
    }

    public int get(String key, int defValue) {
        // Throws ClassCastException if the key holds a value of another type.
        return getSharedPrefs().getInt(key, defValue);
    }

    public long get(String key, long defValue) {
        return getSharedPrefs().getLong(key, defValue);
    }

    public void put(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a get right
        // after sees the new value.
        getSharedPrefs().edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        getSharedPrefs().edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        getSharedPrefs().edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        getSharedPrefs().edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        getSharedPrefs().edit().remove(key).apply();
    }

    /** Removes every key of this store. */
    protected void clear() {
        // Only this store's file is emptied.
        getSharedPrefs().edit().clear().apply();
    }
}
