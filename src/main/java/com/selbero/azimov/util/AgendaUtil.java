package com.selbero.azimov.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.userData.EventFavorites;

import java.util.Date;

/**
 * Keeps the reminders and the device calendar entries of favourite events in step with the event
 * times of the open event database.
 */
public class AgendaUtil {

    private static final String TAG = "AgendaUtil";

    /**
     * Action of the broadcast sent when a reminder is due
     */
    public static final String ACTION_EVENT_REMINDER = "com.selbero.azimov.ACTION_EVENT_REMINDER";

    /**
     * Extra of the reminder broadcast: the event serial
     */
    public static final String EXTRA_EVENT_SERIAL = "event_serial";

    /**
     * Column positions of EventFavorites.getRemindersAndCalendarItems()
     */
    private static final int COL_SERIAL = 0, COL_REMINDER = 1, COL_CALENDAR_EVENT_ID = 2;

    /**
     * Sets the reminder alarms again and moves the calendar entries to the current event times.
     * Events that are not in the open database are left alone.
     */
    public static void refreshRemindersAndCalendarItems(Context context) {
        refreshItems(context, true);
    }

    /**
     * Sets the reminder alarms of the current pid's favourite events again.
     */
    public static void refreshReminders(Context context) {
        refreshItems(context, false);
    }

    private static void refreshItems(Context context, boolean calendarItems) {
        SqliteDB db = Database.getDB();
        if (db == null) {
            return;
        }
        Cursor cursor = EventFavorites.getRemindersAndCalendarItems();
        try {
            while (cursor.moveToNext()) {
                int serial = cursor.getInt(COL_SERIAL);
                Date[] times = getEventTimes(db, serial);
                if (times == null) {
                    continue;
                }
                int reminderMinutes = cursor.getInt(COL_REMINDER);
                if (reminderMinutes > 0) {
                    setReminderAlarm(context, serial, times[0].getTime() - reminderMinutes * 60000L);
                }
                long calendarEventId = cursor.getLong(COL_CALENDAR_EVENT_ID);
                if (calendarItems && calendarEventId > 0) {
                    updateCalendarItem(context, calendarEventId, times[0], times[1]);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the start and stop (the start again when the event has none) of the event, or null
     * when it is not in the database or has no start
     */
    private static Date[] getEventTimes(SqliteDB db, int serial) {
        Date[] times = null;
        Cursor cursor = db.query("SELECT time_start, time_stop FROM event WHERE serial = ?", new String[]{String.valueOf(serial)});
        if (cursor.moveToFirst()) {
            Date start = cursor.isNull(0) ? null : DateUtil.datetime_from_utc(cursor.getString(0));
            Date stop = cursor.isNull(1) ? null : DateUtil.datetime_from_utc(cursor.getString(1));
            if (start != null) {
                times = new Date[]{start, stop != null ? stop : start};
            }
        }
        cursor.close();
        return times;
    }

    /**
     * Sets the event's reminder alarm, or cancels it when the time has passed. One alarm per event.
     */
    private static void setReminderAlarm(Context context, int serial, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_EVENT_REMINDER)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_EVENT_SERIAL, serial);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, serial, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (triggerAtMillis > DateUtil.currentDateTime().getTime()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Moves the device calendar entry to the event times. Needs the calendar permission, which the
     * user gave when the entry was added; without it nothing is changed.
     */
    private static void updateCalendarItem(Context context, long calendarEventId, Date start, Date stop) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, start.getTime());
        values.put(CalendarContract.Events.DTEND, stop.getTime());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, DateUtil.getTimeZone().getID());
        int updated = context.getContentResolver().update(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEventId), values, null, null);
        Log.d(TAG, "Calendar entry " + calendarEventId + " updated: " + (updated > 0));
    }
}
