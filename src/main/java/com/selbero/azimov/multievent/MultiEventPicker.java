package com.selbero.azimov.multievent;

import android.app.Activity;

import com.selbero.azimov.util.Log;

/**
 * The event picker of a multi-event guide. The picker screen comes with its issue; until then
 * launching it only logs.
 */
public class MultiEventPicker {

    private static final String TAG = "MultiEventPicker";

    public static void launch(Activity activity) {
        Log.w(TAG, "The multi-event picker is not available yet");
    }
}
