package com.selbero.azimov.interfaces;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A screen showing a Google map, with its map settings.
 */
public interface BasicMap {

    /** Moves the camera to the map's starting position and zoom. */
    void centerMap();

    void setZoomControlsEnabled(boolean enabled);

    void setGesturesEnabled(boolean enabled);

    /** The fragment holding the map */
    SupportMapFragment getMapFragment();
}
