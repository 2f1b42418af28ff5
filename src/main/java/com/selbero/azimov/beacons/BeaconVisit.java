/*
 * Holds one beacon sighting: identifier, dwell time, signal strength, timestamp and optional
 * string attributes. The full constructor is the only way to set them, and the getters expose them
 * read-only.
 */
package com.selbero.azimov.beacons;

import android.support.annotation.Nullable;

import java.util.Map;

public class BeaconVisit {

    private String mIdentifier;
    private long mDwellTimeInMilli;
    /**
     * Boxed, so the RSSI can be absent; the constructor stores null as given.
     */
    private Integer mRssi;
    private long mTimeInMilli;
    private Map<String, String> mAttributes;

    public BeaconVisit() {
    }

    public BeaconVisit( String identifier, Long dwellTimeInMilli, Integer rssi, long timeInMilli, Map<String, String> attributes ) {
        mIdentifier = identifier;

        // A null dwell time is stored as 0, so the primitive field always holds a number.
        mDwellTimeInMilli = dwellTimeInMilli == null ? 0 : dwellTimeInMilli;

        mRssi = rssi;
        mTimeInMilli = timeInMilli;
        mAttributes = attributes;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Nullable
    public long getDwellTimeInMilli() {
        return mDwellTimeInMilli;
    }

    @Nullable
    public Integer getRssi() {
        return mRssi;
    }

    public long getTimeInMilli() {
        return mTimeInMilli;
    }

    @Override
    public String toString() {
        // The attributes map is left out of the text.
        return "BeaconVisit{" +
                "mIdentifier='" + mIdentifier + '\'' +
                ", mDwellTimeInMilli=" + mDwellTimeInMilli +
                ", mRssi=" + mRssi +
                ", mTimeInMilli=" + mTimeInMilli +
                "}";
    }

    @Nullable
    public String getAttribute( final String key ) {
        // Without an attributes map, every key looks up as null, the same as a missing key.
        return mAttributes != null ? mAttributes.get( key ) : null;
    }
}
