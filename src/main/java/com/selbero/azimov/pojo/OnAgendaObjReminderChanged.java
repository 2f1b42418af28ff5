package com.selbero.azimov.pojo;

import com.selbero.azimov.interfaces.AgendaObj;

/**
 * Bus event: the reminder of an agenda item was set or removed, or those of all items changed.
 */
public class OnAgendaObjReminderChanged {
    public final AgendaObj mAgendaObj;
    /** true when the reminders of all items changed (mAgendaObj is then null) */
    public final boolean mAllEvents;

    public OnAgendaObjReminderChanged(AgendaObj agendaObj, boolean allEvents) {
        mAgendaObj = agendaObj;
        mAllEvents = allEvents;
    }
}
