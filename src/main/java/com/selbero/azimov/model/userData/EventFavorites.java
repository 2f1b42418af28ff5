package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.AgendaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The favourite events of the user (table EventFavorites of the user database), with their
 * reminders and device calendar entries.
 */
public final class EventFavorites {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "EventFavorites";

    private EventFavorites() {
    }

    /**
     * @return the active value of the event's favourite row for the current pid (1 favourite,
     * 0 removed), or 0 if the event was never marked
     */
    public static int getFavoriteStatus(int serial) {
        return getActiveStatus(TABLE_NAME, serial);
    }

    /**
     * After a reboot the alarms are gone: sets the reminder alarms of the current pid again.
     */
    public static void addRemindersOnFreshStart() {
        AgendaUtil.refreshReminders(Controller.getContext());
    }

    /**
     * The favourite events of the current pid that have a reminder or a calendar entry.
     *
     * @return a cursor of serial, reminder (minutes before the start) and calendar_event_id
     */
    public static Cursor getRemindersAndCalendarItems() {
        return UserData.getInstance().getdb().rawQuery(
                "SELECT serial, reminder, calendar_event_id FROM " + TABLE_NAME
                        + " WHERE pid = ? AND active >= 1 AND (reminder > 0 OR calendar_event_id > 0)",
                new String[]{Model.getPid()});
    }

    /**
     * Marks the event as a favourite of the current pid, or removes the mark.
     */
    public static void setFavorite(long serial, boolean favorite) {
        setActive(TABLE_NAME, serial, favorite);
    }

    /**
     * @return the serials of the current pid's favourite events, in the order they were marked
     */
    public static List<Long> getFavoriteSerials() {
        return getActiveSerials(TABLE_NAME);
    }

    /**
     * @return the minutes before the start of the event's reminder, 0 without one
     */
    public static int getReminder(long serial) {
        return (int) getLong("reminder", serial);
    }

    /**
     * Sets the event's reminder, 0 minutes removes it. An event with a reminder is a favourite:
     * the reminders are set again from the favourites after a restart.
     */
    public static void setReminder(long serial, int minutes) {
        ContentValues values = new ContentValues();
        values.put("reminder", minutes);
        update(serial, values, minutes > 0);
    }

    /**
     * @return the id of the event's device calendar entry, 0 without one
     */
    public static long getCalendarEventId(long serial) {
        return getLong("calendar_event_id", serial);
    }

    /**
     * Stores the id of the event's device calendar entry (0: removed). An event in the calendar
     * is a favourite.
     */
    public static void setCalendarEventId(long serial, long calendarEventId) {
        ContentValues values = new ContentValues();
        values.put("calendar_event_id", calendarEventId);
        update(serial, values, calendarEventId > 0);
    }

    private static long getLong(String column, long serial) {
        long value = 0;
        Cursor cursor = UserData.getInstance().getdb().rawQuery(
                "SELECT " + column + " FROM " + TABLE_NAME + " WHERE serial = ? AND pid = ?",
                new String[]{String.valueOf(serial), Model.getPid()});
        if (cursor.moveToFirst()) {
            value = cursor.getLong(0);
        }
        cursor.close();
        return value;
    }

    /**
     * Updates the event's row, adding it when there is none; makeFavorite also marks it active.
     */
    private static void update(long serial, ContentValues values, boolean makeFavorite) {
        SQLiteDatabase db = UserData.getInstance().getdb();
        if (makeFavorite) {
            values.put("active", 1);
        }
        values.put("synchronised", 0);
        String[] args = new String[]{String.valueOf(serial), Model.getPid()};
        if (db.update(TABLE_NAME, values, "serial = ? AND pid = ?", args) == 0) {
            values.put("serial", serial);
            values.put("pid", Model.getPid());
            values.put("active", makeFavorite ? 1 : 0);
            db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Sets the active value of a favourites table row of the current pid, adding the row when
     * there is none; the row is marked as not yet synchronised.
     */
    static void setActive(String tableName, long serial, boolean active) {
        SQLiteDatabase db = UserData.getInstance().getdb();
        ContentValues values = new ContentValues();
        values.put("active", active ? 1 : 0);
        values.put("synchronised", 0);
        String[] args = new String[]{String.valueOf(serial), Model.getPid()};
        db.execSQL("UPDATE " + tableName + " SET timestamp = CURRENT_TIMESTAMP WHERE serial = ? AND pid = ?", args);
        if (db.update(tableName, values, "serial = ? AND pid = ?", args) == 0) {
            values.put("serial", serial);
            values.put("pid", Model.getPid());
            db.insert(tableName, null, values);
        }
    }

    /**
     * @return the serials of a favourites table's active rows of the current pid, in the order
     * they were added
     */
    static List<Long> getActiveSerials(String tableName) {
        List<Long> serials = new ArrayList<>();
        Cursor cursor = UserData.getInstance().getdb().rawQuery(
                "SELECT serial FROM " + tableName + " WHERE pid = ? AND active >= 1 ORDER BY _id",
                new String[]{Model.getPid()});
        while (cursor.moveToNext()) {
            serials.add(cursor.getLong(0));
        }
        cursor.close();
        return serials;
    }

    /**
     * The active value of a favourites table row for the current pid, 0 without a row.
     */
    static int getActiveStatus(String tableName, int serial) {
        int status = 0;
        Cursor cursor = UserData.getInstance().getdb().rawQuery(
                "SELECT active FROM " + tableName + " WHERE serial = ? AND pid = ?",
                new String[]{String.valueOf(serial), Model.getPid()});
        if (cursor.moveToFirst()) {
            status = cursor.getInt(0);
        }
        cursor.close();
        return status;
    }

    /**
     * The column of the external sync flag
     */
    private static final String COL_SYNCHRONISED_EXT = "synchronised_ext";

    /**
     * @return the favourites of the current pid not yet sent to the favourites sync: _id, serial,
     * timestamp, active
     */
    public static Cursor getUnSynchronised() {
        return SyncFavorite.getUnSynchronised(TABLE_NAME, "synchronised");
    }

    /**
     * Marks the rows with the given ids as sent to the favourites sync.
     */
    public static void setSynchronised(List<Integer> ids) {
        SyncFavorite.setSynchronised(TABLE_NAME, "synchronised", ids);
    }

    /**
     * @return the favourites of the current pid not yet exported to an external service: _id,
     * serial, timestamp, active
     */
    public static Cursor getUnSynchronisedExt() {
        return SyncFavorite.getUnSynchronised(TABLE_NAME, COL_SYNCHRONISED_EXT);
    }

    /**
     * Marks the rows with the given ids as exported to an external service; null marks none.
     */
    public static void setSynchronisedExt(Set<Integer> ids) {
        SyncFavorite.setSynchronised(TABLE_NAME, COL_SYNCHRONISED_EXT, ids);
    }

    /**
     * Writes an event favourite the favourites sync received.
     *
     * @param synchronisedExt the external sync flag, or null to leave it as it is
     */
    public static void addEvent(Event event, int synchronised, Integer synchronisedExt, int active, String timestamp) {
        SyncFavorite.write(TABLE_NAME, event.serial(), synchronised, active, timestamp,
                extValues(COL_SYNCHRONISED_EXT, synchronisedExt));
    }

    /**
     * @return the values holding the external sync flag, or null when it is left as it is
     */
    static ContentValues extValues(String column, Integer synchronisedExt) {
        if (synchronisedExt == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(column, synchronisedExt);
        return values;
    }
}
