/*
 * Plain stand-in for the Gimbal Android SDK (com.gimbal.android), which is not served here: only the
 * members the app calls. There is no radio: it delivers the place visits and beacon sightings it is
 * fed (PlaceManager.feedVisitStart/feedVisitEnd, BeaconManager.feedSighting) to the listeners of the
 * managers that are monitoring/listening.
 */
package com.gimbal.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The key/value attributes of a place.
 */
public class Attributes {
    private final Map<String, String> mValues = new LinkedHashMap<>();

    public Attributes(Map<String, String> values) {
        if (values != null) {
            mValues.putAll(values);
        }
    }

    public List<String> getAllKeys() {
        return new ArrayList<>(mValues.keySet());
    }

    public String getValue(String key) {
        return mValues.get(key);
    }
}
