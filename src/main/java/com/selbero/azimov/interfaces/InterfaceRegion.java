package com.selbero.azimov.interfaces;

/**
 * A region of the deep (indoor) map configuration.
 */
public interface InterfaceRegion {

    /**
     * @return the name of the region
     */
    String getName();
}
