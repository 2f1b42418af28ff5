/*
 * Builds its view in code and hands the work to a MatchesFragmentController. The controller is
 * made in onCreate, then fills the header, empty view, list adapter and bottom bar, and each
 * lifecycle step is passed on to it. Start, resume and save reach it after the base class. Pause,
 * stop and destroy reach it before the base class, so the controller's active time sits inside the
 * fragment's.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selbero.azimov.controllers.MatchesFragmentControllerImpl;
import com.selbero.azimov.interfaces.MatchesFragmentController;
import com.selbero.azimov.view.BottomBarView;
import com.selbero.azimov.view.emptyview.EmptyView;

/**
 * The matches screen (route /matches): the items recommended to the attendee, in rows of tiles
 * under the instructions, with the "on now" filter in a bottom bar. The Nav's "source" names the
 * matches API and "details_display_types" the kinds of item shown (e.g. "attendee,event").
 * MatchesFragmentControllerImpl runs it; the list shows the empty view while it has no rows.
 */
public class Matches_F extends AzimovFragmentImpl {

    private MatchesFragmentController mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here rather than in onCreateView, since onCreateView asks it for the header,
        // adapter and bar.
        mController = new MatchesFragmentControllerImpl(this);
        mController.onCreate(savedInstanceState);
        // onRestore runs only when there is saved state, and after onCreate has set the controller
        // up.
        if (savedInstanceState != null) {
            mController.onRestore(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One column: the header, then the list area, then the bottom bar.
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(getActivity());
        header.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        mController.createHeaderView(header);

        FrameLayout content = new FrameLayout(getActivity());
        // Height 0 with weight 1 gives the list area all the height left between the header and
        // the bar.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        ListView list = new ListView(getActivity());
        list.setDivider(null);
        content.addView(list);
        EmptyView emptyView = mController.createEmptyView();
        content.addView(emptyView);
        // With an empty view set, the list shows it instead of itself whenever the adapter has no
        // rows.
        list.setEmptyView(emptyView);
        list.setAdapter(mController.getAdapter());
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the scroll state is passed on; onScroll is left empty.
                mController.setScrollState(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        BottomBarView bottomBar = new BottomBarView(getActivity());
        root.addView(bottomBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mController.createBottomBar(bottomBar);
        return root;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // The page reported to analytics comes from the Nav of this screen.
        mGAPageUri = getNav().getAnalytics();
        mGATrackPage = true;
        // Data is filled from initDataset, not onCreate.
        mController.populateData();
    }

    @Override
    public void onStart() {
        super.onStart();
        mController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mController.onResume();
    }

    @Override
    public void onPause() {
        mController.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mController.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mController.onSave(outState);
    }

    @Override
    public void onDestroy() {
        mController.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onBackPress() {
        // The controller decides whether Back is used up here or goes on to the host.
        return mController.onBackPress();
    }
}
