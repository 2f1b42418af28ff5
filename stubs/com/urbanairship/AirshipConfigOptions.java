/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship;

/**
 * The settings Airship takes off with.
 */
public class AirshipConfigOptions {

    public final String productionAppKey;
    public final String productionAppSecret;
    public final String[] allowedTransports;
    public final String gcmSender;
    public final boolean inProduction;
    public final boolean analyticsEnabled;

    private AirshipConfigOptions(Builder builder) {
        productionAppKey = builder.mProductionAppKey;
        productionAppSecret = builder.mProductionAppSecret;
        allowedTransports = builder.mAllowedTransports;
        gcmSender = builder.mGcmSender;
        inProduction = builder.mInProduction;
        analyticsEnabled = builder.mAnalyticsEnabled;
    }

    public static class Builder {

        private String mProductionAppKey;
        private String mProductionAppSecret;
        private String[] mAllowedTransports;
        private String mGcmSender;
        private boolean mInProduction;
        private boolean mAnalyticsEnabled = true;

        public Builder setProductionAppKey(String appKey) {
            mProductionAppKey = appKey;
            return this;
        }

        public Builder setProductionAppSecret(String appSecret) {
            mProductionAppSecret = appSecret;
            return this;
        }

        public Builder setAllowedTransports(String[] transports) {
            mAllowedTransports = transports;
            return this;
        }

        public Builder setGcmSender(String sender) {
            mGcmSender = sender;
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            mInProduction = inProduction;
            return this;
        }

        public Builder setAnalyticsEnabled(boolean enabled) {
            mAnalyticsEnabled = enabled;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
