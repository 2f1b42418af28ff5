/*
 * Builds one flat list of header strings and favourite items, and hands it to an inner adapter.
 * The list is rebuilt each time the screen resumes and each time a reminder-change event arrives
 * on the bus. buildRows reads the favourite serials of four object types plus every meeting serial
 * and turns them into items. addGroup sorts each group by start date and appends its header and
 * rows. The adapter draws headers itself and leaves every other row to the item's buildView. The
 * bus is only listened to between onResume and onPause, so the rebuild in onResume covers changes
 * made while the screen was hidden.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.FavoriteListItem;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.pojo.DataObjectFavoriteListItem;
import com.selbero.azimov.pojo.MeetingFavoriteListItem;
import com.selbero.azimov.pojo.OnAgendaObjReminderChanged;
import com.selbero.azimov.util.DataObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The user's favourites (route /favorite), grouped by type under a header each: sessions by
 * time, places, people, categories, and the meetings by time. A row opens its details.
 */
public class FavoriteList_F extends AzimovFragmentImpl {

    private ListView mListView;
    private TextView mEmptyView;
    /**
     * Created with the fragment, so it outlives a recreated view and is attached to each new
     * ListView in onCreateView.
     */
    private final FavoritesAdapter mAdapter = new FavoritesAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = new android.widget.FrameLayout(getActivity());
        mListView = new ListView(getActivity());
        mEmptyView = new TextView(getActivity());
        mEmptyView.setText(R.string.favorites_empty);
        mEmptyView.setPadding(32, 32, 32, 32);
        root.addView(mListView);
        root.addView(mEmptyView);
        // The ListView toggles this text's visibility itself: it shows while the adapter's count
        // is zero, that is, when no group had any rows.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        return root;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mGAPageUri = getNav().getAnalytics();
        mGATrackPage = true;
    }

    @Override
    public CharSequence getTitle() {
        CharSequence title = super.getTitle();
        // Falls back to the fixed favourites title when the base class yields no title.
        return title != null ? title : getString(R.string.favorites_title);
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        // Keeps the onReminderChanged subscription active only while the screen is resumed.
        return true;
    }

    /**
     * The favourites change on the details screens, so the list is read again each time it shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        mAdapter.setRows(buildRows());
    }

    @Subscribe
    public void onReminderChanged(OnAgendaObjReminderChanged event) {
        // Rebuilds the whole list instead of patching the one row the event concerns.
        mAdapter.setRows(buildRows());
    }

    /**
     * @return a header (String) before the rows (FavoriteListItem) of each type that has some
     */
    private List<Object> buildRows() {
        List<Object> rows = new ArrayList<>();
        // The order of these calls fixes the order of the groups on screen; a group with no rows
        // adds no header either.
        addGroup(rows, R.string.favorites_events, objectItems("event", EventFavorites.getFavoriteSerials()));
        addGroup(rows, R.string.favorites_venues, objectItems("venue", VenueFavorites.getFavoriteSerials()));
        addGroup(rows, R.string.favorites_attendees, objectItems("attendee", AttendeeFavorites.getFavoriteSerials()));
        addGroup(rows, R.string.favorites_index, objectItems("event_type", IndexFavorites.getFavoriteSerials()));
        List<FavoriteListItem> meetings = new ArrayList<>();
        // Meetings are not checked against the event database as the other types are, so every
        // serial yields a row.
        for (long serial : Meeting.getMeetingSerials()) {
            meetings.add(new MeetingFavoriteListItem(new Meeting(serial), getActivity()));
        }
        addGroup(rows, R.string.favorites_meetings, meetings);
        return rows;
    }

    /**
     * @return the rows of the objects of that type still in the event database
     */
    private List<FavoriteListItem> objectItems(String type, List<Long> serials) {
        List<FavoriteListItem> items = new ArrayList<>();
        for (long serial : serials) {
            DataObject object = DataObjectUtil.getObject(type, serial);
            // Serials whose object is missing or no longer exists are dropped silently, so a
            // favourite can vanish from the list while still being stored as a favourite.
            if (object != null && object.exist()) {
                items.add(new DataObjectFavoriteListItem(object, getActivity()));
            }
        }
        return items;
    }

    /**
     * Adds the header and the rows, by start time (rows without one keep their order, last).
     */
    private void addGroup(List<Object> rows, int headerRes, List<FavoriteListItem> items) {
        if (items.isEmpty()) {
            return;
        }
        Collections.sort(items, new Comparator<FavoriteListItem>() {
            @Override
            public int compare(FavoriteListItem a, FavoriteListItem b) {
                // Items with no start date sort after dated ones. With a undated and b dated this
                // returns 1, so a goes after b. With both undated it returns 0, and since
                // Collections.sort is stable, such items keep their input order.
                if (a.getStartDate() == null || b.getStartDate() == null) {
                    return a.getStartDate() != null ? -1 : b.getStartDate() != null ? 1 : 0;
                }
                return a.getStartDate().compareTo(b.getStartDate());
            }
        });
        // The header is the localized string itself; getItemViewType tells headers from items by
        // their String type.
        rows.add(getString(headerRes));
        rows.addAll(items);
    }

    private class FavoritesAdapter extends BaseAdapter {

        private static final int TYPE_HEADER = 0, TYPE_OBJECT = 1, TYPE_MEETING = 2;

        private List<Object> mRows = new ArrayList<>();

        /**
         * Replaces the list reference and redraws; rows are never edited in place.
         */
        void setRows(List<Object> rows) {
            mRows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three TYPE_ constants so the ListView recycles a header view only
            // into a header row; the TextView cast in getView relies on that.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Object row = mRows.get(position);
            return row instanceof String ? TYPE_HEADER : row instanceof MeetingFavoriteListItem ? TYPE_MEETING : TYPE_OBJECT;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, headers included, reports itself disabled, so the ListView itself
            // dispatches no item clicks and shows no selection for them.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = mRows.get(position);
            if (row instanceof String) {
                TextView header = convertView != null ? (TextView) convertView : new TextView(getActivity());
                header.setText((String) row);
                header.setPadding(32, 24, 32, 8);
                header.setAllCaps(true);
                return header;
            }
            // Object and meeting rows build or recycle their own view from convertView, which the
            // view types keep to the same kind of item.
            return ((FavoriteListItem) row).buildView(convertView);
        }
    }
}
