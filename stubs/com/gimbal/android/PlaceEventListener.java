/*
 * Plain stand-in for the Gimbal Android SDK (com.gimbal.android), which is not served here: only the
 * members the app calls. There is no radio: it delivers the place visits and beacon sightings it is
 * fed (PlaceManager.feedVisitStart/feedVisitEnd, BeaconManager.feedSighting) to the listeners of the
 * managers that are monitoring/listening.
 */
package com.gimbal.android;

/**
 * Receives the start and end of place visits; does nothing by default.
 */
public abstract class PlaceEventListener {

    public void onVisitStart(Visit visit) {
    }

    public void onVisitEnd(Visit visit) {
    }
}
