package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ListView;

import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.controllers.AdController;
import com.selbero.azimov.interfaces.AdControllerObserver;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.NavUtil;

import java.util.List;

/**
 * The venue list (route /venues), or the venues of one venue category (route /category/SERIAL).
 * A venue opens its details; restricted venues show disabled or not at all. The page's banners
 * (page "venues", or "category") rotate over the top of the list.
 */
public class VenueList_F extends AzimovFragmentImpl implements LoaderManager.LoaderCallbacks<Cursor>,
        AdControllerObserver {

    private static final int LOADER_VENUES = 0;

    private ListView mListView;
    private VenueAdapter mAdapter;
    private ImageSwitcher mBannerSwitcher;
    private AdController mAdController;
    private boolean mAdsStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout layout = new FrameLayout(getActivity());
        mListView = new ListView(getActivity());
        mListView.setClipToPadding(false);
        layout.addView(mListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mBannerSwitcher = new ImageSwitcher(getActivity());
        layout.addView(mBannerSwitcher, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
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
        mAdController = new AdController(getAdPage(), mBannerSwitcher, this);
    }

    /**
     * @return the banner page of the route: its first path segment, "venues" or "category"
     */
    private String getAdPage() {
        final List<String> segments = Uri.parse(getNav().getPath()).getPathSegments();
        return AdController.getPageFromString(segments.isEmpty() ? null : segments.get(0));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdsStopped) {
            mAdsStopped = false;
            mAdController.startAds();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdController.stopAds();
        mAdsStopped = true;
    }

    /**
     * The list starts below the banner
     */
    @Override
    public void onNewAdShown(int height) {
        mListView.setPadding(0, height, 0, 0);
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
