package com.selbero.azimov.model;

/**
 * The navigation tabs of the open event database, kept as one shared instance.
 */
public class NavigationTabs {

    private static NavigationTabs sInstance;

    private NavigationTabs() {
    }

    /**
     * Drops the shared instance, so the tabs of a newly opened database are read again.
     */
    public static synchronized void resetInstance() {
        sInstance = null;
    }
}
