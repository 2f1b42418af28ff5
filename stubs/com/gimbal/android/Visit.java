/*
 * Plain stand-in for the Gimbal Android SDK (com.gimbal.android), which is not served here: only the
 * members the app calls. There is no radio: it delivers the place visits and beacon sightings it is
 * fed (PlaceManager.feedVisitStart/feedVisitEnd, BeaconManager.feedSighting) to the listeners of the
 * managers that are monitoring/listening.
 */
package com.gimbal.android;

/**
 * A visit of a place: arrival time, and departure time once it ended (0 before).
 */
public class Visit {
    private final Place mPlace;
    private final long mArrivalTimeInMillis;
    private final long mDepartureTimeInMillis;

    public Visit(Place place, long arrivalTimeInMillis, long departureTimeInMillis) {
        mPlace = place;
        mArrivalTimeInMillis = arrivalTimeInMillis;
        mDepartureTimeInMillis = departureTimeInMillis;
    }

    public Place getPlace() {
        return mPlace;
    }

    public long getArrivalTimeInMillis() {
        return mArrivalTimeInMillis;
    }

    public long getDepartureTimeInMillis() {
        return mDepartureTimeInMillis;
    }

    @Override
    public String toString() {
        return "Visit{" + mPlace + ", arrival=" + mArrivalTimeInMillis + ", departure=" + mDepartureTimeInMillis + "}";
    }
}
