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

    /**
     * @return the date as a UTC date-time "yyyy-MM-dd HH:mm:ss", the form the databases store
     */
    public static String getDatetimeAsUtcIsoString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(UTC_DATETIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * @return the date in ISO 8601, UTC, e.g. "2026-05-04T09:30:00Z"; null for a null date
     */
    public static String iso8601FromDateTime(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * @param iso an ISO 8601 date-time with a zone ("Z" or an offset), with or without
     *            milliseconds
     * @return the date, or null if it cannot be read
     */
    public static Date datetimeFromIso8601(String iso) {
        if (iso == null) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            try {
                return format.parse(iso);
            } catch (ParseException e) {
                // the next pattern
            }
        }
        Log.w(TAG, "Unreadable ISO 8601 date-time " + iso);
        return null;
    }

    /**
     * @return the time of day in the event time zone, e.g. "14:30"
     */
    public static String formatTime(Date date) {
        return format("HH:mm", date);
    }

    /**
     * @return the day in the event time zone, e.g. "Tue 3 Jun"
     */
    public static String formatDay(Date date) {
        return format("EEE d MMM", date);
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(getTimeZone());
        return format.format(date);
    }

    /**
     * A date with its UTC ISO 8601 form, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", as stored in settings.
     */
    public static class DateBuilder {
        private static final String UTC_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

        private final Date mDate;

        private DateBuilder(Date date) {
            mDate = date;
        }

        public static DateBuilder withDate(Date date) {
            return new DateBuilder(date);
        }

        /**
         * @param utc a UTC ISO date-time as getUtcIsoString() writes it; null date when unreadable
         */
        public static DateBuilder withDateUTC(String utc) {
            SimpleDateFormat format = new SimpleDateFormat(UTC_ISO_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return new DateBuilder(format.parse(utc));
            } catch (ParseException e) {
                Log.w(TAG, "Unreadable date-time " + utc);
                return new DateBuilder(null);
            }
        }

        public Date getDate() {
            return mDate;
        }

        public String getUtcIsoString() {
            SimpleDateFormat format = new SimpleDateFormat(UTC_ISO_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(mDate);
        }
    }
}
