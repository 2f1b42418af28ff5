/*
 * Plain stand-in for the Gimbal Android SDK (com.gimbal.android), which is not served here: only the
 * members the app calls. There is no radio: it delivers the place visits and beacon sightings it is
 * fed (PlaceManager.feedVisitStart/feedVisitEnd, BeaconManager.feedSighting) to the listeners of the
 * managers that are monitoring/listening.
 */
package com.gimbal.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors places: while monitoring, the visits fed to it go to its listeners.
 */
public class PlaceManager {
    private static PlaceManager sInstance;

    private final List<PlaceEventListener> mListeners = new ArrayList<>();
    private boolean mMonitoring;

    public static synchronized PlaceManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlaceManager();
        }
        return sInstance;
    }

    public void addListener(PlaceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(PlaceEventListener listener) {
        mListeners.remove(listener);
    }

    public void startMonitoring() {
        mMonitoring = true;
    }

    public void stopMonitoring() {
        mMonitoring = false;
    }

    /** Stand-in feed: the device entered a place */
    public void feedVisitStart(Visit visit) {
        if (mMonitoring) {
            for (PlaceEventListener listener : new ArrayList<>(mListeners)) {
                listener.onVisitStart(visit);
            }
        }
    }

    /** Stand-in feed: the device left a place */
    public void feedVisitEnd(Visit visit) {
        if (mMonitoring) {
            for (PlaceEventListener listener : new ArrayList<>(mListeners)) {
                listener.onVisitEnd(visit);
            }
        }
    }
}
