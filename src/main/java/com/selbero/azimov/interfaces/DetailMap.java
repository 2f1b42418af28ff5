package com.selbero.azimov.interfaces;

/**
 * A map screen of one venue: its pin, the camera on it.
 */
public interface DetailMap extends BasicMap {
}
