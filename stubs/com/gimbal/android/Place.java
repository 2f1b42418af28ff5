/*
 * Plain stand-in for the Gimbal Android SDK (com.gimbal.android), which is not served here: only the
 * members the app calls. There is no radio: it delivers the place visits and beacon sightings it is
 * fed (PlaceManager.feedVisitStart/feedVisitEnd, BeaconManager.feedSighting) to the listeners of the
 * managers that are monitoring/listening.
 */
package com.gimbal.android;

/**
 * A place (a region of beacons) with its name and attributes.
 */
public class Place {
    private final String mName;
    private final Attributes mAttributes;

    public Place(String name, Attributes attributes) {
        mName = name;
        mAttributes = attributes;
    }

    public String getName() {
        return mName;
    }

    public Attributes getAttributes() {
        return mAttributes;
    }

    @Override
    public String toString() {
        return "Place{" + mName + "}";
    }
}
