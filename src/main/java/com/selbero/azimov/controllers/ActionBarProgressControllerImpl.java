package com.selbero.azimov.controllers;

import android.os.Handler;
import android.os.Looper;

import com.selbero.azimov.AzimovBase_Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the work that shows the action bar activity indicator. Each start hands out a token;
 * the indicator stays on until every token has been stopped.
 */
public class ActionBarProgressControllerImpl {

    /** The tokens started and not yet stopped */
    private static final Set<Integer> sActiveTokens = new HashSet<>();

    /** The last token handed out */
    private static int sLastToken = 0;

    /**
     * Starts the indicator.
     *
     * @return the token to pass to {@link #stopProgressBar(int)}
     */
    public static synchronized int startProgressBarGetToken() {
        final int token = ++sLastToken;
        sActiveTokens.add(token);
        updateIndicator();
        return token;
    }

    /**
     * Stops the work of this token. Unknown or already stopped tokens change nothing.
     */
    public static synchronized void stopProgressBar(int token) {
        if (sActiveTokens.remove(token)) {
            updateIndicator();
        }
    }

    /**
     * True while some started work has not been stopped.
     */
    public static synchronized boolean isInProgress() {
        return !sActiveTokens.isEmpty();
    }

    /** Shows the current state in the foreground activity, on the main thread. */
    private static void updateIndicator() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AzimovBase_Activity activity = AzimovBase_Activity.getForegroundActivity();
                if (activity != null) {
                    activity.setActionBarProgressVisible(isInProgress());
                }
            }
        });
    }
}
