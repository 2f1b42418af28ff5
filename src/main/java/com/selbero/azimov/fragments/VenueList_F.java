package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.NavUtil;


/**
 * The venue list (route /venues), or the venues of one venue category (route /category/SERIAL).
 * A venue opens its details; restricted venues show disabled or not at all. The page's banners
 * (page "venues", or "category") rotate over the top of the list.
 */
public class VenueList_F extends BannerList_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_VENUES = 0;

    private VenueAdapter mAdapter;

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
        startBanners();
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
