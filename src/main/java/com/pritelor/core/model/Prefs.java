package com.pritelor.core.model;

import com.selbero.azimov.model.PrefsGlobal;

import java.util.Date;

/**
 * The core's debug switches (set on the debug screen), kept in a preference file of their own.
 */
public class Prefs extends PrefsGlobal {
    private static final String PREF_DEBUG_MODE = "debug_mode";
    private static final String PREF_SHOW_COMING_SOON_PIDS = "show_coming_soon_pids";
    private static final String PREF_DEBUG_DISABLE_SSL_PINNING = "debug_disable_ssl_pinning";
    private static final String PREF_SHOW_HIDDEN_FEEDBACK = "show_hidden_feedback";
    private static final String PREF_DEBUG_DATETIME = "debug_datetime";

    private static Prefs sInstance;

    private Prefs() {
        super("prefs_core");
    }

    public static synchronized Prefs getInstance() {
        if (sInstance == null) {
            sInstance = new Prefs();
        }
        return sInstance;
    }

    public boolean getDebugMode() {
        return get(PREF_DEBUG_MODE, false);
    }

    public void setDebugMode(boolean debugMode) {
        put(PREF_DEBUG_MODE, debugMode);
    }

    /** Also list the events that are not open yet */
    public boolean getShowComingSoonPids() {
        return get(PREF_SHOW_COMING_SOON_PIDS, false);
    }

    public void setShowComingSoonPids(boolean show) {
        put(PREF_SHOW_COMING_SOON_PIDS, show);
    }

    /** Accept any server key on https connections */
    public boolean getDebugDisableSslPinning() {
        return get(PREF_DEBUG_DISABLE_SSL_PINNING, false);
    }

    public void setDebugDisableSslPinning(boolean disable) {
        put(PREF_DEBUG_DISABLE_SSL_PINNING, disable);
    }

    public boolean getShowHiddenFeedback() {
        return get(PREF_SHOW_HIDDEN_FEEDBACK, false);
    }

    public void setShowHiddenFeedback(boolean show) {
        put(PREF_SHOW_HIDDEN_FEEDBACK, show);
    }

    /**
     * The date and time the app pretends it is, or null for the real time.
     */
    public Date getDebugDateTime() {
        long time = get(PREF_DEBUG_DATETIME, 0L);
        return time == 0L ? null : new Date(time);
    }

    /**
     * Sets the pretended date and time; null goes back to the real time.
     */
    public void setDebugDatetime(Date date) {
        if (date == null) {
            remove(PREF_DEBUG_DATETIME);
        } else {
            put(PREF_DEBUG_DATETIME, date.getTime());
        }
    }
}
