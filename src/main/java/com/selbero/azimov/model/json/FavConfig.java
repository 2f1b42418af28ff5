package com.selbero.azimov.model.json;

/**
 * The favourites configuration of the open event database, kept as one shared instance.
 */
public class FavConfig {

    private static FavConfig sInstance;

    private FavConfig() {
    }

    /**
     * Drops the shared instance, so the configuration of a newly opened database is read again.
     */
    public static synchronized void clearInstance() {
        sInstance = null;
    }
}
