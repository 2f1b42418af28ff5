package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.NavUtil;

/**
 * The venue list (route /venues), or the venues of one venue category (route /category/SERIAL).
 * A venue opens its details; restricted venues show disabled or not at all.
 */
public class VenueList_F extends AzimovFragmentImpl implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_VENUES = 0;

    private ListView mListView;
    private VenueAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        return mListView;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mGAPageUri = getNav().getAnalytics();
        mGATrackPage = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new VenueAdapter(this, mGAPageUri);
        mListView.setAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_VENUES, null, this);
    }

    /**
     * @return the venue category of the route /category/SERIAL, or -1 for all venues
     */
    private long getCategorySerial() {
        final String path = getNav().getPath();
        return path.startsWith(NavUtil.ROUTE_CATEGORY)
                ? Long.parseLong(path.substring(NavUtil.ROUTE_CATEGORY.length()))
                : -1;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return Venue.venuesCursorLoader(getActivity(), getCategorySerial());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
