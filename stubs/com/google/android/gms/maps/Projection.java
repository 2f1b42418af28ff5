/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Where the map is on screen, taken when GoogleMap.getProjection was called.
 */
public final class Projection {

    private final VisibleRegion mVisibleRegion;

    Projection(VisibleRegion visibleRegion) {
        mVisibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }
}
