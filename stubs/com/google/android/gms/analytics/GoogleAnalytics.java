/*
 * Plain stand-in for Google Analytics v4 (com.google.android.gms.analytics), whose implementation
 * is not served. Nothing is sent anywhere: each hit is logged (tag "GAv4") and kept in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The analytics instance of the process: it makes trackers and keeps the hits they send.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    /** Every hit sent by a tracker of this instance, oldest first */
    private final List<Map<String, String>> mSentHits = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * @param trackingId the property id, such as "UA-12345-1"
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /**
     * @return a copy of the hits sent so far, each with the tracker's fields merged in
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mSentHits);
    }

    synchronized void addSentHit(Map<String, String> hit) {
        mSentHits.add(hit);
    }
}
