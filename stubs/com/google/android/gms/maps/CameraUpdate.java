/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move, made by CameraUpdateFactory: the new centre and zoom level.
 */
public final class CameraUpdate {

    final LatLng mTarget;

    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
