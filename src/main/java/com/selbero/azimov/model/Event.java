package com.selbero.azimov.model;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.Date;

/**
 * An event (session) of the event database.
 */
public class Event extends DataObject {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "event";

    /**
     * The projection of the event lists. Its columns depend on the open database, so it is built
     * on first use and dropped when another database is opened.
     */
    private static Projection sProjectionEvents;

    public Event() {
    }

    public Event(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void do_hydrate() {
        // Nothing here
    }

    /**
     * @return the serial of the event's venue, 0 when it has none
     */
    public long venueSerial() {
        final String ref = getString("venue_ref");
        return TextUtils.isEmpty(ref) ? 0 : Long.parseLong(ref);
    }

    /**
     * @return the event's hashtag (its live Twitter feed), or null
     */
    public String hashtag() {
        return getString("hashtag");
    }

    /**
     * @return the start time in milliseconds since the epoch, 0 when the event has none
     */
    public long getStartTimeMilliseconds() {
        final String start = getString("time_start");
        final Date date = TextUtils.isEmpty(start) ? null : DateUtil.datetime_from_utc(start);
        return date != null ? date.getTime() : 0;
    }

    /**
     * @return the start time, null when the event has none
     */
    public Date timeStart() {
        final String start = getString("time_start");
        return TextUtils.isEmpty(start) ? null : DateUtil.datetime_from_utc(start);
    }

    /**
     * @return the end time, null when the event has none
     */
    public Date timeStop() {
        final String stop = getString("time_stop");
        return TextUtils.isEmpty(stop) ? null : DateUtil.datetime_from_utc(stop);
    }

    /**
     * Drops the projection built for the previous database.
     */
    public static void clearProjection() {
        sProjectionEvents = null;
    }

    /**
     * @return the event's agenda entry: its reminder and device calendar entry
     */
    @Override
    public AgendaObj getAgendaObj() {
        return new EventAgenda(this);
    }

    /**
     * The columns of the event lists: the event, its venue and its times.
     */
    public static Projection getProjectionEvents() {
        if (sProjectionEvents == null) {
            sProjectionEvents = new Projection("event.serial _id", "event.name", "event.subtitle",
                    "event.picture_url", "venue.serial", "venue.name venue_name", "event.time_start",
                    "event.time_stop", "event.time_display");
        }
        return sProjectionEvents;
    }

    /**
     * Loads this event and the other occurrences of the same activity, by start time. The
     * occurrences of an activity name the first one in parent_ref.
     */
    public SqlCursorLoader selfAndSiblingsCursorLoader(Context context) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT " + getProjectionEvents().columnsSql()
                + " FROM event LEFT JOIN venue ON venue.serial = event.venue_ref"
                + " WHERE IFNULL(NULLIF(event.parent_ref, 0), event.serial) ="
                + " (SELECT IFNULL(NULLIF(parent_ref, 0), serial) FROM event WHERE serial = ?)"
                + " ORDER BY event.time_start, event.serial");
        query.sqlArgsAppend(String.valueOf(serial()));
        return new SqlCursorLoader(context, query);
    }

    /**
     * @param timeStart   the UTC start as stored, "yyyy-MM-dd HH:mm:ss"
     * @param timeStop    the UTC stop as stored, or null
     * @param timeDisplay a text shown instead of the times when set, e.g. "All day"
     * @return the day and times of an event, e.g. "Tue 3 Jun, 14:00 - 15:00"
     */
    public static String getDateTimeFormatted(String timeStart, String timeStop, String timeDisplay) {
        if (!TextUtils.isEmpty(timeDisplay)) {
            return timeDisplay;
        }
        Date start = TextUtils.isEmpty(timeStart) ? null : DateUtil.datetime_from_utc(timeStart);
        if (start == null) {
            return "";
        }
        Date stop = TextUtils.isEmpty(timeStop) ? null : DateUtil.datetime_from_utc(timeStop);
        return DateUtil.formatDay(start) + ", " + getTimeFormatted(start, stop, null);
    }

    /**
     * @param timeDisplay a text shown instead of the times when set
     * @return the start and end times, e.g. "14:00 - 15:00", the start alone without an end
     */
    public static String getTimeFormatted(Date start, Date stop, String timeDisplay) {
        if (!TextUtils.isEmpty(timeDisplay)) {
            return timeDisplay;
        }
        if (start == null) {
            return "";
        }
        String time = DateUtil.formatTime(start);
        if (stop != null && stop.after(start)) {
            time += " - " + DateUtil.formatTime(stop);
        }
        return time;
    }

    /**
     * An event occurrence in the user's agenda. The reminder and calendar entry live in the
     * event's row of the favourites (EventFavorites).
     */
    public static class EventAgenda implements AgendaObj {

        private final Event mEvent;

        public EventAgenda(Event event) {
            mEvent = event;
        }

        @Override
        public long getAgendaSerial() {
            return mEvent.serial();
        }

        @Override
        public String getAgendaTitle() {
            return mEvent.name();
        }

        @Override
        public String getAgendaLocation() {
            String venueRef = mEvent.getString("venue_ref");
            return TextUtils.isEmpty(venueRef) ? null : new Venue(Long.parseLong(venueRef)).name();
        }

        @Override
        public Date getAgendaStartTime() {
            String start = mEvent.getString("time_start");
            return TextUtils.isEmpty(start) ? null : DateUtil.datetime_from_utc(start);
        }

        @Override
        public Date getAgendaEndTime() {
            String stop = mEvent.getString("time_stop");
            Date end = TextUtils.isEmpty(stop) ? null : DateUtil.datetime_from_utc(stop);
            return end != null ? end : getAgendaStartTime();
        }

        @Override
        public boolean hasStarted() {
            Date start = getAgendaStartTime();
            return start != null && !start.after(DateUtil.currentDateTime());
        }

        @Override
        public boolean isRemindable() {
            return getAgendaStartTime() != null && !hasStarted();
        }

        @Override
        public boolean hasReminder() {
            return getReminderMinutes() > 0;
        }

        @Override
        public int getReminderMinutes() {
            return EventFavorites.getReminder(mEvent.serial());
        }

        @Override
        public void setReminderMinutes(int minutes) {
            EventFavorites.setReminder(mEvent.serial(), minutes);
        }

        @Override
        public boolean isAddedToCalendar() {
            return getCalendarEventId() > 0;
        }

        @Override
        public long getCalendarEventId() {
            return EventFavorites.getCalendarEventId(mEvent.serial());
        }

        @Override
        public void setCalendarEventId(long calendarEventId) {
            EventFavorites.setCalendarEventId(mEvent.serial(), calendarEventId);
        }
    }
}
