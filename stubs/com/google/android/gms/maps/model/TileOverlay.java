/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps.model;

/**
 * A tile overlay on a map, made by GoogleMap.addTileOverlay.
 */
public final class TileOverlay {

    /** Takes this overlay off its map */
    private final Runnable mOnRemove;

    /**
     * @param onRemove run by remove() to take the overlay off the map that made it
     */
    public TileOverlay(Runnable onRemove) {
        mOnRemove = onRemove;
    }

    public void remove() {
        mOnRemove.run();
    }
}
