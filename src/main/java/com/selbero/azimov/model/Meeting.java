package com.selbero.azimov.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A meeting the user arranged with other attendees. Meetings live in the user database, not in
 * the event database.
 */
public class Meeting extends DataObject {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "Meeting";

    /**
     * The meetings table of the user database
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            "serial INTEGER PRIMARY KEY, " +
            "pid TEXT, " +
            "name TEXT, " +
            "location TEXT, " +
            "description TEXT, " +
            "color TEXT, " +
            "top_right_image TEXT, " +
            "time_start TIMESTAMP, " +
            "time_stop TIMESTAMP, " +
            "active INTEGER DEFAULT(1), " +
            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "synchronised INTEGER DEFAULT(0) " +
            ");";

    /**
     * Extra key/value data of each meeting (added with user database version 29)
     */
    public static final String CREATE_TABLE_EXTRAS = "CREATE TABLE meeting_data_extension ( " +
            "meeting_serial INTEGER NOT NULL, " +
            "key TEXT NOT NULL, " +
            "value TEXT, " +
            "PRIMARY KEY (meeting_serial, key) " +
            ");";

    /**
     * The meeting's row by column name, read on first use; empty when there is no such row
     */
    private Map<String, String> mRow;

    public Meeting() {
    }

    public Meeting(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getType() {
        return "meeting";
    }

    @Override
    protected void do_hydrate() {
        // Nothing here
    }

    /**
     * @return the value of a column of the meeting's row in the user database, null when empty
     */
    @Override
    public synchronized String getString(String column) {
        if (mRow == null) {
            mRow = new HashMap<>();
            Cursor cursor = UserData.getInstance().getdb().rawQuery(
                    "SELECT * FROM " + TABLE_NAME + " WHERE serial = ?", new String[]{String.valueOf(serial())});
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    mRow.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            cursor.close();
        }
        return mRow.get(column);
    }

    @Override
    public boolean exist() {
        return getString("serial") != null;
    }

    /**
     * @return the colour of the meeting's category, e.g. "#3F51B5", or null
     */
    public String getColor() {
        return getString("color");
    }

    public String getLocation() {
        return getString("location");
    }

    /**
     * @return the theme name of the picture shown at the top right of its row, or null
     */
    public String getTopRightImage() {
        return getString("top_right_image");
    }

    public Date getStartTime() {
        String start = getString("time_start");
        return TextUtils.isEmpty(start) ? null : DateUtil.datetime_from_utc(start);
    }

    /**
     * @return the end, the start when it has none
     */
    public Date getEndTime() {
        String stop = getString("time_stop");
        Date end = TextUtils.isEmpty(stop) ? null : DateUtil.datetime_from_utc(stop);
        return end != null ? end : getStartTime();
    }

    @Override
    public AgendaObj getAgendaObj() {
        return new MeetingAgenda();
    }

    /**
     * @return the serials of the current pid's meetings, by start time
     */
    public static List<Long> getMeetingSerials() {
        List<Long> serials = new ArrayList<>();
        Cursor cursor = UserData.getInstance().getdb().rawQuery(
                "SELECT serial FROM " + TABLE_NAME + " WHERE pid = ? AND active >= 1 ORDER BY time_start, serial",
                new String[]{Model.getPid()});
        while (cursor.moveToNext()) {
            serials.add(cursor.getLong(0));
        }
        cursor.close();
        return serials;
    }

    /**
     * @return a value of the meeting's extra data (meeting_data_extension), or null
     */
    private String getExtra(String key) {
        String value = null;
        Cursor cursor = UserData.getInstance().getdb().rawQuery(
                "SELECT value FROM meeting_data_extension WHERE meeting_serial = ? AND key = ?",
                new String[]{String.valueOf(serial()), key});
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    private void setExtra(String key, String value) {
        UserData.getInstance().getdb().execSQL(
                "INSERT OR REPLACE INTO meeting_data_extension (meeting_serial, key, value) VALUES (?, ?, ?)",
                new Object[]{serial(), key, value});
    }

    private long getExtraLong(String key) {
        String value = getExtra(key);
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    /**
     * The meeting in the user's agenda; its reminder and calendar entry are kept in its extra
     * data under "reminder" (minutes) and "calendar_event_id".
     */
    private class MeetingAgenda implements AgendaObj {

        @Override
        public long getAgendaSerial() {
            return serial();
        }

        @Override
        public String getAgendaTitle() {
            return name();
        }

        @Override
        public String getAgendaLocation() {
            return getLocation();
        }

        @Override
        public Date getAgendaStartTime() {
            return getStartTime();
        }

        @Override
        public Date getAgendaEndTime() {
            return getEndTime();
        }

        @Override
        public boolean hasStarted() {
            Date start = getStartTime();
            return start != null && !start.after(DateUtil.currentDateTime());
        }

        @Override
        public boolean isRemindable() {
            return getStartTime() != null && !hasStarted();
        }

        @Override
        public boolean hasReminder() {
            return getReminderMinutes() > 0;
        }

        @Override
        public int getReminderMinutes() {
            return (int) getExtraLong("reminder");
        }

        @Override
        public void setReminderMinutes(int minutes) {
            setExtra("reminder", String.valueOf(minutes));
        }

        @Override
        public boolean isAddedToCalendar() {
            return getCalendarEventId() > 0;
        }

        @Override
        public long getCalendarEventId() {
            return getExtraLong("calendar_event_id");
        }

        @Override
        public void setCalendarEventId(long calendarEventId) {
            setExtra("calendar_event_id", String.valueOf(calendarEventId));
        }
    }
}
