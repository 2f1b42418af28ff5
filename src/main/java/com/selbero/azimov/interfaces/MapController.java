package com.selbero.azimov.interfaces;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Gives a map screen its data: where the camera starts, the pins and the tile overlay.
 */
public interface MapController {

    /** The zoom level the map starts at */
    float getZoomLevel();

    /** The point the map starts centred on, or null to leave the camera as it is */
    LatLng getMapPosition();

    /** Loads the map's pins; the screen hears of them through its listener. */
    void initMaps(Activity activity);

    /** Shows the tile overlay of the map's region on the map. */
    void setOverlay(GoogleMap map);
}
