package com.pritelor.config;

import com.selbero.azimov.Settings;

/**
 * Keys of the outside services this guide uses. A build puts its own keys here.
 */
public class AUTH {

    /** The Gimbal (beacons) API key. A setting, the placeholder by default */
    public static String gimbalApiKey() {
        return Settings.getString("AUTH_gimbal_api_key", "GIMBAL_API_KEY_PLACEHOLDER");
    }

    public static String pushNotificationAppKey() {
        return "PUSH_APP_KEY_PLACEHOLDER";
    }

    public static String pushNotificationAppSecret() {
        return "PUSH_APP_SECRET_PLACEHOLDER";
    }

    public static String pushNotificationGcmSender() {
        return "PUSH_GCM_SENDER_PLACEHOLDER";
    }
}
