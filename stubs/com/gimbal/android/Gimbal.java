/*
 * Plain stand-in for the Gimbal Android SDK (com.gimbal.android), which is not served here: only the
 * members the app calls. There is no radio: it delivers the place visits and beacon sightings it is
 * fed (PlaceManager.feedVisitStart/feedVisitEnd, BeaconManager.feedSighting) to the listeners of the
 * managers that are monitoring/listening.
 */
package com.gimbal.android;

import android.app.Application;

/**
 * The SDK entry point: keeps the API key it was given.
 */
public class Gimbal {
    private static String sApiKey;

    public static void setApiKey(Application application, String apiKey) {
        sApiKey = apiKey;
    }
}
