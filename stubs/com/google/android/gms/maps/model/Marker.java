/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on a map, made by GoogleMap.addMarker from a copy of the options.
 */
public final class Marker {

    private final LatLng mPosition;

    private final String mTitle;

    private final String mSnippet;

    /** Takes this marker off its map */
    private final Runnable mOnRemove;

    /**
     * @param onRemove run by remove() to take the marker off the map that made it
     */
    public Marker(MarkerOptions options, Runnable onRemove) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mOnRemove = onRemove;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void remove() {
        mOnRemove.run();
    }
}
