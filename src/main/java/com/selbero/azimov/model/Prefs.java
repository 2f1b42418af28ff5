package com.selbero.azimov.model;

/**
 * The guide's own preferences (interstitial and video state, a waiting DB url, filters...), kept
 * in a file of their own.
 */
public class Prefs extends PrefsGlobal {
    private static Prefs sInstance;

    private Prefs() {
        super("prefs");
    }

    public static synchronized Prefs getInstance() {
        if (sInstance == null) {
            sInstance = new Prefs();
        }
        return sInstance;
    }
}
