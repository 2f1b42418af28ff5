/*
 * Runs one query when its view is made and fills two parallel lists: names for the ArrayAdapter
 * and serials for the click handler, so a row's position indexes both. A tap posts an Event built
 * from that serial through ReplaceInfoUtil.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of feedback forms (the menu's feedback page, route "/feedback"): the events whose
 * details show a feedback form, by start time; a row opens the event's details, where its form is.
 */
public class FeedbackList_F extends AzimovFragmentImpl {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<String> names = new ArrayList<>();
        final List<Long> serials = new ArrayList<>();
        // The two bound values are the event table name, matched against details_display_type, and
        // "feedback", compared with the lowercased style so the style matches in any letter case.
        final Cursor cursor = Database.getDB().query("SELECT serial, name FROM event WHERE EXISTS (SELECT 1 FROM"
                + " details_display WHERE details_display_type = ? AND LOWER(style) = ?) ORDER BY time_start, sort_order, name",
                new String[]{Event.TABLE_NAME, "feedback"});
        try {
            while (cursor.moveToNext()) {
                serials.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        final ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the index into serials, which holds because
                // names and serials were filled in the same order.
                ReplaceInfoUtil.post(new Event(serials.get(position)));
            }
        });
        return list;
    }
}
