/*
 * Holds shared string constants: an intent key, notification keys, serial sentinels, SQL and text
 * fragments, device role names, JSON credential field names, and keys built from a details prefix.
 */
package com.selbero.azimov.constants;

/**
 * Static common Constants variables
 */
public class Constants {

    public static final String KEY_URL = "com.selbero.azimov.constants.Constants.KEY_URL";

    /**
     * Notifications: used for notifications
     */
    public static final String NOTIFICATION_ID = "com.selbero.azimov.constants.NOTIFICATION_ID";
    /**
     * A serial value of "-1" and the word "all" serve as fixed serial markers alongside real
     * serials.
     */
    public static final String NO_SERIAL = "-1";
    public static final String LAST_SOCIAL_MESSAGE_ID = "last_social_message_id";
    public static final String MESSAGE = "message";

    /**
     * Generic Constants
     */
    public static final String ALL_SERIAL = "all";
    /**
     * Padded with spaces on both sides so it can be placed directly between two SQL conditions.
     */
    public static final String AND = " AND ";
    public static final String HASH_TAG = "#";
    public static final String NAVIGATION = "navigation";
    public static final String NEW_LINE = "\n";

    /**
     * Devices Constants
     */
    public static final String MASTER = "master";
    public static final String SIDE = "side";
    public static final String SLAVE = "slave";
    public static final String VENUE = "venue";

    /**
     * Json credentials
     */
    public static final String JSON_USERNAME = "username";
    public static final String JSON_PASSWORD = "password";

    /**
     * Details composition
     */
    public static final String PREFIX_DETAILS = "details_";
    /**
     * Built from the prefix, it evaluates to "details_session_id".
     */
    public static final String DETAILS_SESSION_ID = PREFIX_DETAILS + "session_id";

    /**
     * The literal token "{:pid:}" is matched as written.
     */
    public static final String PID_REPLACE = "{:pid:}";
    public static final String MENU_ITEM_SERIAL = "menu_item_serial";
    public static final String MENU_SCROLL_POSITION = "menu_scroll_position";
}
