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
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.services.ReminderReceiver;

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
     * Extra of the reminder broadcast of a meeting: the meeting serial
     */
    public static final String EXTRA_MEETING_SERIAL = "meeting_serial";

    /**
     * Scheme and types of the reminder broadcast's data, "agenda:event#12"
     */
    private static final String SCHEME_AGENDA = "agenda", TYPE_EVENT = "event", TYPE_MEETING = "meeting";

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
                    setReminderAlarm(context, serial, times[0].getTime() - reminderMinutes * DateUtils.MINUTE_IN_MILLIS);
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
        setReminderAlarm(context, TYPE_EVENT, serial, triggerAtMillis);
    }

    /**
     * Sets the reminder alarm of an event or meeting (type "event" or "meeting"), or cancels it
     * when the time has passed. The type and serial make the alarm's data, so each has its own.
     */
    private static void setReminderAlarm(Context context, String type, long serial, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_EVENT_REMINDER)
                .setClass(context, ReminderReceiver.class)
                .setData(Uri.fromParts(SCHEME_AGENDA, type, String.valueOf(serial)))
                .putExtra(TYPE_EVENT.equals(type) ? EXTRA_EVENT_SERIAL : EXTRA_MEETING_SERIAL, serial);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) serial, intent, PendingIntent.FLAG_UPDATE_CURRENT);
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

    /**
     * Sets the reminder alarm of the item as stored, or cancels it when the item has no reminder.
     */
    public static void updateReminderAlarm(Context context, AgendaObj agendaObj) {
        String type = agendaObj instanceof Event.EventAgenda ? TYPE_EVENT : TYPE_MEETING;
        Date start = agendaObj.getAgendaStartTime();
        int minutes = agendaObj.getReminderMinutes();
        // a passed time cancels the alarm
        long triggerAtMillis = start != null && minutes > 0 ? start.getTime() - minutes * DateUtils.MINUTE_IN_MILLIS : 0;
        setReminderAlarm(context, type, agendaObj.getAgendaSerial(), triggerAtMillis);
    }

    /**
     * Adds the item to the first writable calendar of the device. Needs the calendar permission.
     *
     * @return the id of the calendar entry, or 0 when the device has no calendar to write to
     */
    public static long addCalendarItem(Context context, AgendaObj agendaObj) {
        long calendarId = getWritableCalendarId(context);
        if (calendarId <= 0 || agendaObj.getAgendaStartTime() == null) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, agendaObj.getAgendaTitle());
        values.put(CalendarContract.Events.EVENT_LOCATION, agendaObj.getAgendaLocation());
        values.put(CalendarContract.Events.DTSTART, agendaObj.getAgendaStartTime().getTime());
        values.put(CalendarContract.Events.DTEND, agendaObj.getAgendaEndTime().getTime());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, DateUtil.getTimeZone().getID());
        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        return uri != null ? ContentUris.parseId(uri) : 0;
    }

    /**
     * Deletes a calendar entry the app added.
     */
    public static void removeCalendarItem(Context context, long calendarEventId) {
        context.getContentResolver().delete(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEventId), null, null);
    }

    /**
     * @return the id of the first calendar the user can add events to, 0 when there is none
     */
    private static long getWritableCalendarId(Context context) {
        long calendarId = 0;
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            cursor.close();
        }
        return calendarId;
    }
}
