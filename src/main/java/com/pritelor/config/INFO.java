package com.pritelor.config;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.SqliteDB;

/**
 * Facts about the event this guide is built for: analytics codes, the start-up interstitial and
 * the event location. The analytics codes and interstitial values come from the info row of the
 * open event DB where it has them, else from the build's resources.
 */
public class INFO {

    /** The least time between two showings of the start-up interstitial */
    public static int interstitialIntervalHours() {
        return eventInt("interstitial_interval_hours", R.integer.INFO_interstitial_interval_hours);
    }

    /** How long the start-up interstitial stays */
    public static int interstitialDurationSecs() {
        return eventInt("interstitial_duration_secs", R.integer.INFO_interstitial_duration_secs);
    }

    /** Remote interstitial picture; empty = use the local one */
    public static String interstitialPictureUrl() {
        return eventString("interstitial_picture_url", R.string.INFO_interstitial_picture_url);
    }

    /** Link opened when the interstitial is tapped */
    public static String interstitialPictureLink() {
        return eventString("interstitial_picture_link", R.string.INFO_interstitial_picture_link);
    }

    /** Video opened when the interstitial is tapped (before the link) */
    public static String interstitialPictureVideo() {
        return eventString("interstitial_picture_video", R.string.INFO_interstitial_picture_video);
    }

    /** Name of a drawable used as interstitial when there is no picture */
    public static String interstitialPictureLocal() {
        return eventString("interstitial_picture_local", R.string.INFO_interstitial_picture_local);
    }

    /** The bundled landscape (tablet) interstitial scaled to w x h, or null if none ships */
    public static Bitmap interstitialPictureiPad(int width, int height) {
        return bundledPicture("interstitial_ipad", width, height);
    }

    /** The bundled portrait interstitial scaled to w x h, or null if none ships */
    public static Bitmap interstitialPictureTall(int width, int height) {
        return bundledPicture("interstitial_tall", width, height);
    }

    /**
     * The column of the open event DB's info row; null when no DB is open, it has no info table
     * yet (an empty DB before its download), or the value is NULL
     */
    private static String eventValue(String column) {
        if (!SqliteDB.tableExistNoCache(Database.getDB(), "info")) {
            return null;
        }
        Cursor cursor = Database.getDB().query("SELECT " + column + " FROM info WHERE serial = ?",
                new String[]{"1"});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static String eventString(String column, int resId) {
        String value = eventValue(column);
        return value != null ? value : Controller.getContext().getString(resId);
    }

    private static int eventInt(String column, int resId) {
        String value = eventValue(column);
        return value != null ? Integer.parseInt(value)
                : Controller.getContext().getResources().getInteger(resId);
    }

    private static Bitmap bundledPicture(String name, int width, int height) {
        Context context = Controller.getContext();
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** How long an ad banner shows before the next one */
    public static int bannerAdDurationSecs() {
        return eventInt("banner_ad_duration_secs", R.integer.INFO_banner_ad_duration_secs);
    }

    public static String googleAnalyticsMobileApplicationCode() {
        return eventString("google_analytics_mobile_application_code", R.string.INFO_google_analytics_mobile_application_code);
    }

    public static String googleAnalyticsApplicationCode() {
        return eventString("google_analytics_application_code", R.string.INFO_google_analytics_application_code);
    }

    /** The event location, used to center a map that has no region */
    public static double gpsLat() {
        return 0;
    }

    public static double gpsLong() {
        return 0;
    }
}
