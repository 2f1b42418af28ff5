package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.OnAgendaObjCalendarChanged;
import com.selbero.azimov.pojo.OnAgendaObjReminderChanged;
import com.selbero.azimov.util.AgendaUtil;
import com.selbero.azimov.util.DateUtil;

import java.util.Date;

/**
 * Sets or removes the reminder of an event occurrence or a meeting, with the time it goes off
 * before the start, and adds it to or removes it from the device calendar.
 * The event is given under "event_serial" (the details' reminder section, the event rows), a
 * meeting under "reminder_serial" (the meeting rows of the favourites list).
 */
public class ReminderDialog_F extends DialogFragment {

    public static final String ARG_EVENT_SERIAL = "event_serial";
    public static final String ARG_REMINDER_SERIAL = "reminder_serial";

    /**
     * The times a reminder can go off, in minutes before the start
     */
    private static final int[] LEAD_MINUTES = {5, 15, 30, 60};

    /**
     * The lead time chosen, an index of LEAD_MINUTES; 15 minutes at first
     */
    private int mChoice = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AgendaObj agendaObj = getAgendaObj();
        final Context context = getActivity().getApplicationContext();

        String[] labels = new String[LEAD_MINUTES.length];
        for (int i = 0; i < LEAD_MINUTES.length; i++) {
            labels[i] = getString(R.string.reminder_minutes_before, LEAD_MINUTES[i]);
            if (LEAD_MINUTES[i] == agendaObj.getReminderMinutes()) {
                mChoice = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getTitle(agendaObj))
                .setSingleChoiceItems(labels, mChoice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mChoice = which;
                    }
                })
                .setPositiveButton(R.string.reminder_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setReminder(context, agendaObj, LEAD_MINUTES[mChoice]);
                    }
                });
        if (agendaObj.hasReminder()) {
            builder.setNegativeButton(R.string.reminder_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setReminder(context, agendaObj, 0);
                }
            });
        } else {
            builder.setNegativeButton(R.string.cancel, null);
        }
        final boolean inCalendar = agendaObj.isAddedToCalendar();
        builder.setNeutralButton(inCalendar ? R.string.reminder_remove_from_calendar : R.string.reminder_add_to_calendar,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (inCalendar) {
                            AgendaUtil.removeCalendarItem(context, agendaObj.getCalendarEventId());
                            agendaObj.setCalendarEventId(0);
                        } else {
                            long calendarEventId = AgendaUtil.addCalendarItem(context, agendaObj);
                            if (calendarEventId <= 0) {
                                Toast.makeText(context, R.string.reminder_no_calendar, Toast.LENGTH_LONG).show();
                                return;
                            }
                            agendaObj.setCalendarEventId(calendarEventId);
                        }
                        BusProvider.post(new OnAgendaObjCalendarChanged(agendaObj, false));
                    }
                });
        return builder.create();
    }

    /**
     * @return the event of "event_serial", else the meeting of "reminder_serial"
     */
    private AgendaObj getAgendaObj() {
        Bundle args = getArguments();
        if (args.containsKey(ARG_EVENT_SERIAL)) {
            return new Event(args.getLong(ARG_EVENT_SERIAL)).getAgendaObj();
        }
        return new Meeting(args.getLong(ARG_REMINDER_SERIAL)).getAgendaObj();
    }

    /**
     * @return the name and the start, e.g. "Workshop, Tue 3 Jun 10:00"
     */
    private static String getTitle(AgendaObj agendaObj) {
        String title = agendaObj.getAgendaTitle();
        Date start = agendaObj.getAgendaStartTime();
        if (start != null) {
            title += ", " + DateUtil.formatDay(start) + " " + DateUtil.formatTime(start);
        }
        return title;
    }

    /**
     * Stores the reminder (0 minutes removes it), sets its alarm and tells the screens.
     */
    private static void setReminder(Context context, AgendaObj agendaObj, int minutes) {
        agendaObj.setReminderMinutes(minutes);
        AgendaUtil.updateReminderAlarm(context, agendaObj);
        BusProvider.post(new OnAgendaObjReminderChanged(agendaObj, false));
    }
}
