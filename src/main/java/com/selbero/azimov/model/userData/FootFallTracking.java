package com.selbero.azimov.model.userData;

import android.content.ContentValues;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;

import java.util.Date;
import java.util.UUID;

/**
 * One indoor position of the user, worked out from a beacon dwell: the location and level of the
 * beacon action's link, the signal strength and the time. Rows of table FootFallTracking of the
 * user database, kept for upload.
 */
public class FootFallTracking {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "FootFallTracking";

    private final String mUuid = UUID.randomUUID().toString();
    private final double mLatitude;
    private final double mLongitude;
    private final int mLevel;
    private final Integer mRssi;
    private final String mBeaconMajor;
    private final long mTimestamp;

    /**
     * @param rssi        the signal strength, or null when the sighting had none
     * @param beaconMajor the beacon's identifier
     * @param timestamp   the time of the sighting in ms
     */
    public FootFallTracking(double latitude, double longitude, int level, Integer rssi, String beaconMajor, long timestamp) {
        mLatitude = latitude;
        mLongitude = longitude;
        mLevel = level;
        mRssi = rssi;
        mBeaconMajor = beaconMajor;
        mTimestamp = timestamp;
    }

    /**
     * Stores the row for the current event (pid); the time as a UTC ISO date-time.
     */
    public void save() {
        final ContentValues values = new ContentValues();
        values.put("uuid", mUuid);
        values.put("pid", Model.getPid());
        values.put("lat", mLatitude);
        values.put("lng", mLongitude);
        values.put("level", mLevel);
        values.put("rssi", mRssi);
        values.put("beacon_major", mBeaconMajor);
        values.put("timestamp", DateUtil.DateBuilder.withDate(new Date(mTimestamp)).getUtcIsoString());
        UserData.getInstance().getdb().insert(TABLE_NAME, null, values);
    }

    @Override
    public String toString() {
        return "FootFallTracking{" +
                "mUuid='" + mUuid + '\'' +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mLevel=" + mLevel +
                ", mRssi=" + mRssi +
                ", mBeaconMajor='" + mBeaconMajor + '\'' +
                ", mTimestamp=" + mTimestamp +
                '}';
    }
}
