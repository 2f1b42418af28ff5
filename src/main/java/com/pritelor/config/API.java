package com.pritelor.config;

import com.selbero.azimov.Settings;

/**
 * Outside APIs this guide talks to besides the main backend.
 */
public class API {

    /**
     * Root of the attendee (Active conference) service, ending in "/". A setting (the string
     * resource of the same name by default)
     */
    public static String activeConfBaseUrl() {
        return Settings.getString("API_active_conf_base_url", "");
    }

    public static String activeConfToken() {
        return "ACTIVE_CONF_TOKEN_PLACEHOLDER";
    }

    /** The event's Instagram hashtag; empty = none */
    public static String instagramHashtag() {
        return "";
    }
}
