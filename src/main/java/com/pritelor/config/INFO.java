package com.pritelor.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

/**
 * Facts about the event this guide is built for: analytics codes, the start-up interstitial and
 * the event location.
 */
public class INFO {

    /** The least time between two showings of the start-up interstitial */
    public static int interstitialIntervalHours() {
        return Controller.getContext().getResources().getInteger(R.integer.INFO_interstitial_interval_hours);
    }

    /** How long the start-up interstitial stays */
    public static int interstitialDurationSecs() {
        return Controller.getContext().getResources().getInteger(R.integer.INFO_interstitial_duration_secs);
    }

    /** Remote interstitial picture; empty = use the local one */
    public static String interstitialPictureUrl() {
        return Controller.getContext().getString(R.string.INFO_interstitial_picture_url);
    }

    /** Link opened when the interstitial is tapped */
    public static String interstitialPictureLink() {
        return Controller.getContext().getString(R.string.INFO_interstitial_picture_link);
    }

    /** Video opened when the interstitial is tapped (before the link) */
    public static String interstitialPictureVideo() {
        return Controller.getContext().getString(R.string.INFO_interstitial_picture_video);
    }

    /** Name of a drawable used as interstitial when there is no picture */
    public static String interstitialPictureLocal() {
        return Controller.getContext().getString(R.string.INFO_interstitial_picture_local);
    }

    /** The bundled landscape (tablet) interstitial scaled to w x h, or null if none ships */
    public static Bitmap interstitialPictureiPad(int width, int height) {
        return bundledPicture("interstitial_ipad", width, height);
    }

    /** The bundled portrait interstitial scaled to w x h, or null if none ships */
    public static Bitmap interstitialPictureTall(int width, int height) {
        return bundledPicture("interstitial_tall", width, height);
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

    /** Duration of an ad banner */
    public static int bannerAdDurationSecs() {
        return 5;
    }

    public static String googleAnalyticsMobileApplicationCode() {
        return Controller.getContext().getString(R.string.INFO_google_analytics_mobile_application_code);
    }

    public static String googleAnalyticsApplicationCode() {
        return Controller.getContext().getString(R.string.INFO_google_analytics_application_code);
    }

    /** The event location, used to center a map that has no region */
    public static double gpsLat() {
        return 0;
    }

    public static double gpsLong() {
        return 0;
    }
}
