/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps.model;

/**
 * Gives the tile images of a tile overlay, in Google's x/y/zoom tile coordinates.
 */
public interface TileProvider {

    /** Returned where the overlay has no tile */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * @return the tile, or NO_TILE
     */
    Tile getTile(int x, int y, int zoom);
}
