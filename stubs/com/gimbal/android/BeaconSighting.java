/*
 * Plain stand-in for the Gimbal Android SDK (com.gimbal.android), which is not served here: only the
 * members the app calls. There is no radio: it delivers the place visits and beacon sightings it is
 * fed (PlaceManager.feedVisitStart/feedVisitEnd, BeaconManager.feedSighting) to the listeners of the
 * managers that are monitoring/listening.
 */
package com.gimbal.android;

/**
 * One sighting of a beacon: the beacon, its signal strength and the time.
 */
public class BeaconSighting {
    private final Beacon mBeacon;
    private final Integer mRssi;
    private final long mTimeInMillis;

    public BeaconSighting(Beacon beacon, Integer rssi, long timeInMillis) {
        mBeacon = beacon;
        mRssi = rssi;
        mTimeInMillis = timeInMillis;
    }

    public Beacon getBeacon() {
        return mBeacon;
    }

    public Integer getRSSI() {
        return mRssi;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }
}
