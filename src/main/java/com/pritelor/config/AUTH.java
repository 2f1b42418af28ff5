package com.pritelor.config;

/**
 * Keys of the outside services this guide uses. A build puts its own keys here.
 */
public class AUTH {

    public static String gimbalApiKey() {
        return "GIMBAL_API_KEY_PLACEHOLDER";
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
