package com.selbero.azimov.enums;

/**
 * Where a fragment sits on the main screen.
 */
public enum FragmentPlacement {
    /** A screen of its own */
    INDEPENDENT,
    /** A pane that shows the details of another screen */
    SLAVE
}
