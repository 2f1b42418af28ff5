/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support-library fragment showing a map. The map is made with the fragment's first view and
 * kept, with its markers and overlays, when the view is made again.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(inflater.getContext());
        }
        return mMap.getView();
    }

    /**
     * @return the map, or null before the fragment's view was made
     */
    public final GoogleMap getMap() {
        return mMap;
    }
}
