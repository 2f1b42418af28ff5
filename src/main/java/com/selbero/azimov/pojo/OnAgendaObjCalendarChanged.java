package com.selbero.azimov.pojo;

import com.selbero.azimov.interfaces.AgendaObj;

/**
 * Bus event: an agenda item was added to or removed from the device calendar, or all items were.
 */
public class OnAgendaObjCalendarChanged {
    public final AgendaObj mAgendaObj;
    /** true when the calendar entries of all items changed (mAgendaObj is then null) */
    public final boolean mAllItems;

    public OnAgendaObjCalendarChanged(AgendaObj agendaObj, boolean allItems) {
        mAgendaObj = agendaObj;
        mAllItems = allItems;
    }
}
