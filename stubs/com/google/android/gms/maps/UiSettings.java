/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps;

/**
 * The map's user interface switches. The stand-in map has no zoom buttons or gestures to show; a
 * tap on its camera row is a map click whatever these say, as a tap is on a real map.
 */
public final class UiSettings {

    private boolean mZoomControlsEnabled = true;

    private boolean mAllGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }
}
