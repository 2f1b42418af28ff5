package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ListView;

import com.selbero.azimov.controllers.AdController;
import com.selbero.azimov.interfaces.AdControllerObserver;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.util.List;

/**
 * The venue categories (route /venue_category); a category opens its venues (route
 * /category/SERIAL, titled with the category's name). The page's banners (page
 * "venue_category") rotate over the top of the list.
 */
public class VenueCategoryList_F extends AzimovFragmentImpl implements LoaderManager.LoaderCallbacks<Cursor>,
        AdControllerObserver {

    private static final int LOADER_CATEGORIES = 0;

    private ListView mListView;
    private SimpleCursorAdapter mAdapter;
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
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Cursor cursor = (Cursor) mAdapter.getItem(position);
                final Nav nav = new Nav(NavUtil.ROUTE_CATEGORY + id);
                nav.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                ReplaceInfoUtil.post(nav);
            }
        });
        getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
        mAdController = new AdController(getAdPage(), mBannerSwitcher, this);
    }

    /**
     * @return the banner page of the route: its first path segment, "venue_category"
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return VenueCategory.categoriesCursorLoader(getActivity());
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
