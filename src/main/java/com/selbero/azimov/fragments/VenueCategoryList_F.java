/*
 * Lists venue categories from a cursor loader and opens a category's venue list on tap.
 * onActivityCreated sets up an adapter with no cursor, wires the click handler, and starts both
 * the loader and the banners. The loader callbacks then swap the cursor in and out of the adapter.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;

import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;


/**
 * The venue categories (route /venue_category); a category opens its venues (route
 * /category/SERIAL, titled with the category's name). The page's banners (page
 * "venue_category") rotate over the top of the list.
 */
public class VenueCategoryList_F extends BannerList_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_CATEGORIES = 0;

    private SimpleCursorAdapter mAdapter;

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mGAPageUri = getNav().getAnalytics();
        mGATrackPage = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with a null cursor, so rows appear only once onLoadFinished swaps one
        // in. Each row shows the cursor's "name" column.
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Cursor cursor = (Cursor) mAdapter.getItem(position);
                // id is the row's _id from the cursor, so a category with _id 12 opens
                // ROUTE_CATEGORY + "12".
                final Nav nav = new Nav(NavUtil.ROUTE_CATEGORY + id);
                // getItem has moved the cursor to the clicked row, so the name read here belongs
                // to that category.
                nav.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                ReplaceInfoUtil.post(nav);
            }
        });
        // initLoader reuses an existing loader with this id, so a recreated view receives the
        // cursor that was already loaded.
        getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
        startBanners();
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
        // Drops the adapter's reference to the cursor when the loader resets, so the list no
        // longer reads from it.
        mAdapter.swapCursor(null);
    }
}
