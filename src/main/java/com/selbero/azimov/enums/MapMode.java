package com.selbero.azimov.enums;

/**
 * The kinds of map a screen can show. The names are lower case because the deep map library is
 * handed these values (MapView.getInstance(MapMode)).
 */
public enum MapMode {

    /** The Google map with the region's tile overlay and venue pins */
    gmap,

    /** The indoor (deep) map, full screen */
    deepMap,

    /** The indoor (deep) map inside a details screen */
    details
}
