package com.selbero.azimov.adapter;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selbero.azimov.model.Event;

/**
 * The event rows of a details screen (the events of a venue or an index item, the occurrences of
 * an event). The list spans several days, so a row's time comes with its day. The cursor is given
 * later (swapCursor).
 */
public class DetailEventAdapter extends EventAdapter {

    public DetailEventAdapter(FragmentActivity activity, View.OnClickListener itemClickListener) {
        super(activity, null, itemClickListener);
    }

    /**
     * @return the day and times of the row's event, e.g. "Sat, Jun 1, 19:00 - 20:30"
     */
    @Override
    protected String getTimeText(Cursor cursor) {
        return Event.getDateTimeFormatted(getString(cursor, "time_start"), getString(cursor, "time_stop"),
                getString(cursor, "time_display"));
    }
}
