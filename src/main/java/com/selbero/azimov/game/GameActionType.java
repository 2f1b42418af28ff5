package com.selbero.azimov.game;

import java.util.Locale;

/**
 * The user actions that count in the event game.
 */
public enum GameActionType {
    INTERSTITIAL_CLICK,
    BANNER_CLICK,
    ENABLE_BLUETOOTH,
    BEACON_TRIGGERED;

    /** The name stored and sent for this action, e.g. "banner_click" */
    public String getApiName() {
        return name().toLowerCase(Locale.US);
    }
}
