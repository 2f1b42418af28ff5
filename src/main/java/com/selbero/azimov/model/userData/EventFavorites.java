package com.selbero.azimov.model.userData;

import android.database.Cursor;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.AgendaUtil;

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
}
