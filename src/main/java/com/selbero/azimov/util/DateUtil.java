package com.selbero.azimov.util;

import android.text.TextUtils;

import com.pritelor.core.model.Prefs;
import com.selbero.azimov.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times of the app: the current time (which the debug screen can move) and the event
 * time zone.
 */
public class DateUtil {

    private static final String TAG = "DateUtil";

    /**
     * Settings key of the event's time zone id (such as "Europe/Berlin")
     */
    private static final String SETTING_TIME_ZONE = "time_zone";

    /**
     * Format of the UTC date-times stored in the databases
     */
    private static final String UTC_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The event time zone, read from the settings on first use
     */
    private static volatile TimeZone sTimeZone;

    /**
     * @return now, or the date-time set on the debug screen
     */
    public static Date currentDateTime() {
        Date debugDateTime = Prefs.getInstance().getDebugDateTime();
        return debugDateTime != null ? debugDateTime : new Date();
    }

    /**
     * @return the time zone of the event, the device's when the event database names none
     */
    public static TimeZone getTimeZone() {
        TimeZone timeZone = sTimeZone;
        if (timeZone == null) {
            String id = Settings.getString(SETTING_TIME_ZONE, null);
            timeZone = TextUtils.isEmpty(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
            sTimeZone = timeZone;
        }
        return timeZone;
    }

    /**
     * Drops the cached event time zone, so the one of a newly opened database is read.
     */
    public static void refreshTimeZoneCache() {
        sTimeZone = null;
    }

    /**
     * @param utc a UTC date-time as "yyyy-MM-dd HH:mm:ss"
     * @return the date, or null if it cannot be read
     */
    public static Date datetime_from_utc(String utc) {
        SimpleDateFormat format = new SimpleDateFormat(UTC_DATETIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(utc);
        } catch (ParseException e) {
            Log.w(TAG, "Unreadable date-time " + utc);
            return null;
        }
    }
}
