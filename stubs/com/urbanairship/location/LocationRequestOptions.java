/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship.location;

import java.util.concurrent.TimeUnit;

/**
 * How often and how precisely location updates are requested.
 */
public class LocationRequestOptions {

    public static final int PRIORITY_HIGH_ACCURACY = 1;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 2;
    public static final int PRIORITY_LOW_POWER = 3;
    public static final int PRIORITY_NO_POWER = 4;

    private final int mPriority;
    private final float mMinDistance;
    private final long mMinTimeMillis;

    private LocationRequestOptions(Builder builder) {
        mPriority = builder.mPriority;
        mMinDistance = builder.mMinDistance;
        mMinTimeMillis = builder.mMinTimeMillis;
    }

    public static class Builder {

        private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
        private float mMinDistance;
        private long mMinTimeMillis;

        public Builder setPriority(int priority) {
            mPriority = priority;
            return this;
        }

        /**
         * @param minDistance metres
         */
        public Builder setMinDistance(float minDistance) {
            mMinDistance = minDistance;
            return this;
        }

        public Builder setMinTime(long time, TimeUnit unit) {
            mMinTimeMillis = unit.toMillis(time);
            return this;
        }

        public LocationRequestOptions create() {
            return new LocationRequestOptions(this);
        }
    }
}
