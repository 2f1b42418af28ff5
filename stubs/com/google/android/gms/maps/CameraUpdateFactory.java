/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres the camera on the point, at the zoom level.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
