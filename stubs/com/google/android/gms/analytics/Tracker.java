/*
 * Plain stand-in for Google Analytics v4 (com.google.android.gms.analytics), whose implementation
 * is not served. Nothing is sent anywhere: each hit is logged (tag "GAv4") and kept in memory.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the fields set on it ("&tid", "&aip", "&av", "&cd", "&uid", ...; a null value takes the
 * field off) and adds them to every hit it sends; a field given in the hit itself wins.
 */
public class Tracker {

    private static final String TAG = "GAv4";

    private final GoogleAnalytics mAnalytics;

    private final Map<String, String> mFields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            mFields.remove(key);
        } else {
            mFields.put(key, value);
        }
    }

    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : "0");
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * Logs the hit and keeps it in the GoogleAnalytics list of sent hits.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>();
        synchronized (this) {
            hit.putAll(mFields);
        }
        hit.putAll(params);
        Log.i(TAG, "Hit sent: " + hit);
        mAnalytics.addSentHit(hit);
    }
}
