package com.selbero.azimov.enums;

/**
 * How a data object is shown to the current user once its access restriction is applied.
 */
public enum DataObjectStatus {
    /**
     * Shown and usable
     */
    NORMAL,
    /**
     * Shown, but cannot be opened
     */
    DISABLED,
    /**
     * Not shown
     */
    HIDDEN
}
