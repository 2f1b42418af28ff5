package com.selbero.azimov.interfaces;

import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selbero.azimov.view.BottomBarView;
import com.selbero.azimov.view.emptyview.EmptyView;

/**
 * Runs the matches screen for its host fragment: the host builds its views through it (header,
 * empty view, bottom bar, list adapter), hands on its lifecycle and asks it to populate the list.
 */
public interface MatchesFragmentController extends LifeCycleObserver {

    /**
     * Shows the cached matches, then asks the server for fresh ones.
     */
    void populateData();

    /**
     * @return the adapter of the list of match rows
     */
    BaseAdapter getAdapter();

    /**
     * Builds the header (the instructions) into the view group.
     */
    void createHeaderView(ViewGroup header);

    /**
     * Puts the filter button in the bottom bar.
     */
    void createBottomBar(BottomBarView bottomBarView);

    /**
     * @return the view shown while there are no matches
     */
    EmptyView createEmptyView();

    /**
     * Tells the scroll state of the list (AbsListView.OnScrollListener constants).
     */
    void setScrollState(int scrollState);
}
