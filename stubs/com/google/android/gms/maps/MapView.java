/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view showing a map, for layouts. As with the real one, its owner forwards the lifecycle calls;
 * the map is made in onCreate.
 */
public class MapView extends FrameLayout {

    private GoogleMap mMap;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void onCreate(Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(getContext());
            addView(mMap.getView());
        }
    }

    /**
     * @return the map, or null before onCreate
     */
    public final GoogleMap getMap() {
        return mMap;
    }

    /**
     * The stand-in map loads nothing in the background, so resume, pause, destroy and low memory
     * have nothing to start, stop or free.
     */
    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
    }

    public final void onLowMemory() {
    }
}
