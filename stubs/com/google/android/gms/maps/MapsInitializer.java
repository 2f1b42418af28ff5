/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * The maps API asks Google Play services for its code here. The stand-in map needs none.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * @return 0, ConnectionResult.SUCCESS
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
