package com.selbero.azimov.model;

/**
 * Values cached for the open event DB; wiped each time a DB is opened.
 */
public class PrefsCache extends PrefsGlobal {
    private static PrefsCache sInstance;

    private PrefsCache() {
        super("prefs_cache");
    }

    public static synchronized PrefsCache getInstance() {
        if (sInstance == null) {
            sInstance = new PrefsCache();
        }
        return sInstance;
    }

    public void clearPrefsCache() {
        clear();
    }
}
