package com.pritelor.config;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

/**
 * Outside APIs this guide talks to besides the main backend.
 */
public class API {

    /** Root of the attendee (Active conference) service, ending in "/" */
    public static String activeConfBaseUrl() {
        return Controller.getContext().getString(R.string.API_active_conf_base_url);
    }

    public static String activeConfToken() {
        return "ACTIVE_CONF_TOKEN_PLACEHOLDER";
    }

    /** The event's Instagram hashtag; empty = none */
    public static String instagramHashtag() {
        return "";
    }
}
