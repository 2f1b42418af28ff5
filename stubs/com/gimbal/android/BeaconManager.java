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
 * Listens for beacon sightings: while listening, the sightings fed to the stand-in go to its
 * listeners.
 */
public class BeaconManager {
    /** The managers that are listening */
    private static final List<BeaconManager> sListening = new ArrayList<>();

    private final List<BeaconEventListener> mListeners = new ArrayList<>();

    public void addListener(BeaconEventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(BeaconEventListener listener) {
        mListeners.remove(listener);
    }

    public void startListening() {
        synchronized (sListening) {
            if (!sListening.contains(this)) {
                sListening.add(this);
            }
        }
    }

    public void stopListening() {
        synchronized (sListening) {
            sListening.remove(this);
        }
    }

    /** Stand-in feed: a beacon was sighted; goes to the listeners of every listening manager */
    public static void feedSighting(BeaconSighting sighting) {
        final List<BeaconManager> managers;
        synchronized (sListening) {
            managers = new ArrayList<>(sListening);
        }
        for (BeaconManager manager : managers) {
            for (BeaconEventListener listener : new ArrayList<>(manager.mListeners)) {
                listener.onBeaconSighting(sighting);
            }
        }
    }
}
