/*
 * Builds the object's schedule from the event DB and draws it with the event adapters. queryRows
 * picks the cursor by the object's kind; RowListSection hands that cursor to addRows, which turns
 * each adapter position into a row view, then closes it.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.adapter.DetailEventAdapter;
import com.selbero.azimov.adapter.VenueDetailEventAdapter;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.DataObjectUtil;

/**
 * The schedule of the object, by start time: an event's occurrences (itself and its siblings), a
 * venue's events, or the events of an index item (event_event_type_links). The rows are event
 * rows (VenueDetailEventAdapter on a venue); a row opens the event's details.
 */
public class ScheduleSection extends RowListSection {

    public ScheduleSection(final Cursor info, final DetailsView detailsView, final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected Cursor queryRows() {
        // An event lists itself and its siblings; loadInBackground is called directly, so the
        // query runs on the calling thread.
        if (DataObjectUtil.isEvent(mDataObject)) {
            return ((Event) mDataObject).selfAndSiblingsCursorLoader(getContext()).loadInBackground();
        }
        final String where;
        if (DataObjectUtil.isVenue(mDataObject)) {
            where = "event.venue_ref = ?";
        } else if (DataObjectUtil.isIndex(mDataObject)) {
            where = "event.serial IN (SELECT event FROM event_event_type_links WHERE event_type = ?)";
        } else {
            // Other objects have no schedule: null leaves the list empty and the section hidden.
            return null;
        }
        // The one argument is the venue's or index item's serial; events with the same start time
        // are ordered by sort order, then serial.
        return Database.getDB().query("SELECT " + Event.getProjectionEvents().columnsSql()
                        + ", event.access_restriction, event.access_effect"
                        + " FROM event LEFT JOIN venue ON venue.serial = event.venue_ref"
                        + " WHERE " + where + " ORDER BY event.time_start, event.sort_order, event.serial",
                new String[]{String.valueOf(mDataObject.serial())});
    }

    @Override
    protected void addRows(final LinearLayout list, final Cursor cursor) {
        final View.OnClickListener openEvent = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's tag is read as the event's serial.
                new Event((Long) view.getTag()).openDetails();
            }
        };
        final DetailEventAdapter adapter = DataObjectUtil.isVenue(mDataObject)
                ? new VenueDetailEventAdapter(getActivity(), openEvent)
                : new DetailEventAdapter(getActivity(), openEvent);
        // The adapter only borrows the cursor; swapping null back in afterwards leaves closing it
        // to load().
        adapter.swapCursor(cursor);
        for (int i = 0; i < adapter.getCount(); i++) {
            list.addView(adapter.getView(i, null, list));
        }
        adapter.swapCursor(null);
    }
}
