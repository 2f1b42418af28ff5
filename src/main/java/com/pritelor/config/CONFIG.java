package com.pritelor.config;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.SyncRefreshTokenRequest;

import org.json.JSONArray;

/**
 * The build configuration of this guide: feature switches and tuning values. Values a build is
 * likely to change come from resources, the others are plain defaults.
 */
public class CONFIG {

    // --- Start-up (Loader) ---

    /** The launcher activity class (a product may subclass the Loader) */
    public static Class loaderClassname() {
        return Loader.class;
    }

    /** Lock the orientation: landscape on tablets, portrait on phones */
    public static boolean lockDeviceOrientation() {
        return Controller.getContext().getResources().getBoolean(R.bool.CONFIG_lock_device_orientation);
    }

    /**
     * URL of a JSON {version, title, description} naming the newest app version; empty = no check.
     * A setting (the string resource of the same name by default).
     */
    public static String PLAYSTOREVERSIONURL() {
        return Settings.getString("CONFIG_playstore_version_url", "");
    }

    /**
     * Download a new event DB without asking, even off Wi-Fi. A setting (the bool resource of the
     * same name by default).
     */
    public static boolean skipDownloadDbDialogOnWifi() {
        return Settings.getBoolean("CONFIG_skip_download_db_dialog_on_wifi", true);
    }

    /** The least time between two event DB update checks */
    public static int databaseCheckMinDelaySeconds() {
        return Controller.getContext().getResources().getInteger(R.integer.CONFIG_database_check_min_delay_seconds);
    }

    /** Show a skip button on the start-up interstitial */
    public static boolean interstitialSkipButtonEnabled() {
        return Controller.getContext().getResources().getBoolean(R.bool.CONFIG_interstitial_skip_button_enabled);
    }

    // --- Analytics ---

    /** Send the attendee id with the hits of an attendee who agrees. A setting, off by default */
    public static boolean analyticsTrackUserId() {
        return Settings.getBoolean("CONFIG_analytics_track_user_id", false);
    }

    public static boolean analyticsSendUserId() {
        return false;
    }

    public static boolean googleAnalyticsAnonymizeIp() {
        return true;
    }

    /** Default of the "user id opted out" setting while the user has not chosen */
    public static boolean googleAnalyticsUserIdTrackingSettingDefault() {
        return true;
    }

    // --- API ---

    /** Append the device language to API urls */
    public static boolean apiAppendLang() {
        return false;
    }

    public static Class<?> favoriteSyncRefreshtokenClass() {
        return SyncRefreshTokenRequest.class;
    }

    public static boolean favoriteSyncOnClick() {
        return Settings.getBoolean("CONFIG_favorite_sync_on_click", false);
    }

    /** Send the notes to the backend each time one is saved. A setting, off by default */
    public static boolean noteSyncOnClick() {
        return Settings.getBoolean("CONFIG_note_sync_on_click", false);
    }

    /** Where profile and social pictures are uploaded. A setting (the string resource of the same name by default) */
    public static String psnImageUploadUrl() {
        return Settings.getString("CONFIG_psn_image_upload_url", "");
    }

    public static Boolean psnShowAnonymousMessages() {
        return true;
    }

    // --- Schedule, details, notes ---

    public static boolean enableReminders() {
        return true;
    }

    public static boolean enableEventLeftImageInSchedule() {
        return false;
    }

    public static boolean enableCategoryColorInSchedule() {
        return false;
    }

    public static boolean showMeetingRowThumbnail() {
        return true;
    }

    public static boolean showVenueRowThumbnail() {
        return true;
    }

    public static boolean disableNotesStarRating() {
        return false;
    }

    public static boolean enableExportNoteDetail() {
        return true;
    }

    public static boolean detailsMapUseAnimationResize() {
        return false;
    }

    // --- Maps ---

    public static boolean mapsUsePackaged() {
        return true;
    }

    public static boolean mapsDownloadAllOverlays() {
        return false;
    }

    public static boolean mapHideSingleRegionTopbar() {
        return false;
    }

    public static boolean mapEnableBoundingBox() {
        return false;
    }

    public static boolean showMapVenueList() {
        return true;
    }

    public static boolean actionbarShowVenueListText() {
        return false;
    }

    public static boolean mapForceVenueList() {
        return false;
    }

    /** Added to a map region's zoom level */
    public static int mapZoomOffset() {
        return 0;
    }

    public static int mapZoomMinOffset() {
        return 0;
    }

    public static int mapZoomMaxOffset() {
        return 0;
    }

    /**
     * The deep (indoor) map configuration as JSON, e.g. {"enabled":1,"routingEnabled":1}; empty =
     * none. A setting.
     */
    public static String deepMap() {
        return Settings.getString("CONFIG_deep_map", "");
    }

    /** Which deep map item types are shown; never null */
    public static JSONArray deepMapShowTypes() {
        return new JSONArray();
    }

    /** The find-me location radius; the value parsed from the deep map settings by default */
    public static int deepMapLocationRadius(int locationRadius) {
        return locationRadius;
    }

    // --- Ads ---

    public static boolean randomizeAdBannerStartingPosition() {
        return false;
    }

    public static float whatsonBannerAnimationSec() {
        return 0.5f;
    }

    // --- Matches ---

    /** The matches screen offers the "on now" filter. A setting, off by default */
    public static boolean matchesOnNowEnabled() {
        return Settings.getBoolean("CONFIG_matches_on_now_enabled", false);
    }

    /** An event stops being "on now" this long (ms) before its end. A setting, 0 by default */
    public static long matchesOnNowHideWithTimeRemaining() {
        return (long) Settings.getDouble("CONFIG_matches_on_now_hide_with_time_remaining", 0);
    }

    /** An event is "on now" this long (ms) before its start. A setting, 0 by default */
    public static long matchesOnNowShowBeforeStartOffset() {
        return (long) Settings.getDouble("CONFIG_matches_on_now_show_before_start_offset", 0);
    }

    // --- Login ---

    /** The login form offers the login code scanner. A setting */
    public static boolean enableLoginScanner() {
        return Settings.getBoolean("CONFIG_enable_login_scanner", false);
    }

    public static boolean loginScannerScanPassword() {
        return false;
    }

    public static boolean showPasswordInputText() {
        return false;
    }

    public static boolean passwordRecoveryOpenExternal() {
        return true;
    }

    public static boolean signupOpenExternal() {
        return true;
    }

    // --- Settings screen ---

    public static boolean settingsShowLogout() {
        return true;
    }

    public static boolean settingsShowAttendeeOptin() {
        return true;
    }

    public static boolean settingsShowDirectMessageOptin() {
        return true;
    }

    public static boolean settingsShowEmailOptin() {
        return true;
    }

    public static boolean settingsShowPushNotifOptin() {
        return true;
    }

    public static boolean settingsShowAnalyticsOptin() {
        return true;
    }

    /** The settings screen offers the analytics user id opt-in. A setting, off by default */
    public static boolean settingsShowAnalyticsTrackUserId() {
        return Settings.getBoolean("CONFIG_settings_show_analytics_track_user_id", false);
    }

    public static boolean settingsShowPushLocation() {
        return true;
    }

    public static boolean settingsShowIbeacon() {
        return true;
    }

    // --- Push (Urban Airship) ---

    /** Push messages by location (the settings' location row). A setting, off by default */
    public static boolean urbanAirshipGeoPushEnabled() {
        return Settings.getBoolean("CONFIG_urban_airship_geo_push_enabled", false);
    }

    /** One of UrbanAirship.ACCURACY_* */
    public static String urbanAirshipGeoPushAccuracy() {
        return "balanced";
    }

    /** Meters */
    public static float urbanAirshipGeoPushMinDistance() {
        return 100;
    }

    public static long urbanAirshipGeoPushMinSeconds() {
        return 60;
    }

    public static boolean urbanAirshipNamedUserEnabled() {
        return false;
    }

    // --- Beacons ---

    /** Beacons at all. A setting, off by default */
    public static boolean beaconAllEnable() {
        return Settings.getBoolean("CONFIG_beacon_all_enable", false);
    }

    /** Beacons through Gimbal. A setting, off by default */
    public static boolean beaconGimbalAllEnable() {
        return Settings.getBoolean("CONFIG_beacon_gimbal_all_enable", false);
    }

    public static long beaconGimbalSightingFrequency() {
        return 10;
    }

    /** The period over which beacon triggers are counted */
    public static long beaconTimePeriodAllowedTriggers() {
        return 3600;
    }

    /** The most triggers allowed in the period */
    public static long beaconMaxNumberAllowedTriggers() {
        return 5;
    }

    public static long beaconIndoorFootfallTimeInterval() {
        return 300;
    }

    /** The beacon attribute holding a push geofence tag */
    public static String beaconGeofenceAttribute() {
        return "geofence";
    }

    /** Comma-separated Android releases denied beacon support */
    public static String beaconAndroidDeniedOsVersions() {
        return "";
    }

    /** Comma-separated model prefixes allowed beacon support; empty = all */
    public static String beaconAndroidDevices() {
        return "";
    }
}
