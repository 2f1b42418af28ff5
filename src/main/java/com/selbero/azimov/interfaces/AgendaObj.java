package com.selbero.azimov.interfaces;

import java.util.Date;

/**
 * Something in the user's agenda that can take a reminder and a device calendar entry: an event
 * occurrence or a meeting.
 */
public interface AgendaObj {

    /**
     * @return the serial of the event or meeting
     */
    long getAgendaSerial();

    /**
     * @return the name shown in the reminder and the calendar entry
     */
    String getAgendaTitle();

    /**
     * @return the place shown in the calendar entry, or null
     */
    String getAgendaLocation();

    /**
     * @return the start, or null when it has none
     */
    Date getAgendaStartTime();

    /**
     * @return the end, the start when it has none
     */
    Date getAgendaEndTime();

    /**
     * @return true once the start has passed
     */
    boolean hasStarted();

    /**
     * @return true when a reminder can still be set: it has a start that has not passed
     */
    boolean isRemindable();

    boolean hasReminder();

    /**
     * @return the minutes before the start the reminder goes off, 0 without a reminder
     */
    int getReminderMinutes();

    /**
     * Stores the reminder; 0 minutes removes it.
     */
    void setReminderMinutes(int minutes);

    boolean isAddedToCalendar();

    /**
     * @return the id of its device calendar entry, 0 when it has none
     */
    long getCalendarEventId();

    /**
     * Stores the id of its device calendar entry; 0 when the entry is removed.
     */
    void setCalendarEventId(long calendarEventId);
}
