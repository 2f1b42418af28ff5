/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship.location;

/**
 * Whether location updates are on, and with which request options.
 */
public class UALocationManager {

    private boolean mLocationUpdatesEnabled;

    private LocationRequestOptions mLocationRequestOptions;

    public synchronized boolean isLocationUpdatesEnabled() {
        return mLocationUpdatesEnabled;
    }

    public synchronized void setLocationUpdatesEnabled(boolean enabled) {
        mLocationUpdatesEnabled = enabled;
    }

    public synchronized void setLocationRequestOptions(LocationRequestOptions options) {
        mLocationRequestOptions = options;
    }
}
