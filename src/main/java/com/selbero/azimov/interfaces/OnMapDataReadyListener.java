package com.selbero.azimov.interfaces;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Hears a map controller's data, on the main thread.
 */
public interface OnMapDataReadyListener {

    /** All the pins were given. */
    void onDataReady();

    /**
     * @param pin     the pin to put on the map
     * @param venueId the serial of the venue the pin stands for
     */
    void onPinReady(MarkerOptions pin, long venueId);
}
