package com.selbero.azimov.multievent;

import android.app.Activity;

/**
 * Whether the app is showing the multi-event picker rather than an event guide. While it is,
 * the event DB theme is not used.
 */
public class MultiEventMode {

    private static volatile boolean sMultieventMode = false;

    /**
     * Enters multi-event mode: the activity shows the event picker, no event guide.
     */
    public static void enterMultieventMode(Activity activity) {
        sMultieventMode = true;
    }

    /**
     * Leaves multi-event mode: the activity now shows an event guide.
     */
    public static void exitMultieventMode(Activity activity) {
        sMultieventMode = false;
    }

    public static boolean isMultieventMode() {
        return sMultieventMode;
    }
}
