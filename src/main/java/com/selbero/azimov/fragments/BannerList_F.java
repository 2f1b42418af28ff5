package com.selbero.azimov.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ListView;

import com.selbero.azimov.controllers.AdController;
import com.selbero.azimov.interfaces.AdControllerObserver;

import java.util.List;

/**
 * A list screen with the banner area of its page over the list: the banners rotate while the
 * screen shows, and the list starts below them.
 */
public abstract class BannerList_F extends AzimovFragmentImpl implements AdControllerObserver {

    protected ListView mListView;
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

    /**
     * Starts the banners of the route's page: its first path segment, such as "venues"
     */
    protected void startBanners() {
        final List<String> segments = Uri.parse(getNav().getPath()).getPathSegments();
        mAdController = new AdController(AdController.getPageFromString(segments.isEmpty() ? null : segments.get(0)),
                mBannerSwitcher, this);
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
}
