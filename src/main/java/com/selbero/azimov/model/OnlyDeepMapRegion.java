package com.selbero.azimov.model;

import com.selbero.azimov.interfaces.InterfaceRegion;

/**
 * The single region used when the deep map config lists no regions: the deep map only, with no
 * Google map to switch to.
 */
public class OnlyDeepMapRegion implements InterfaceRegion {

    private final String mName;

    public OnlyDeepMapRegion(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }
}
