/*
 * Plain stand-in for Google Analytics v4 (com.google.android.gms.analytics), whose implementation
 * is not served. Nothing is sent anywhere: each hit is logged (tag "GAv4") and kept in memory.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the parameter maps that Tracker.send takes, with the measurement protocol keys.
 */
public class HitBuilders {

    /**
     * A screen view hit ("&t" = "screenview"); the screen name comes from the tracker.
     */
    public static class AppViewBuilder {

        private final Map<String, String> mParams = new HashMap<>();

        public AppViewBuilder() {
            mParams.put("&t", "screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            mParams.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    /**
     * An event hit ("&t" = "event") with category, action and label.
     */
    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            mParams.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}
