/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps.model;

/**
 * What a tile overlay shows: the tiles of its provider.
 */
public final class TileOverlayOptions {

    private TileProvider mTileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }
}
