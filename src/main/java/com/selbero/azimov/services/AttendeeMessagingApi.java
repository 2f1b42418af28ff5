package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.util.Log;

/**
 * The attendees' direct messages. For now only the sync that a "/messages" push asks for; the
 * direct messages themselves come with their issue.
 */
public class AttendeeMessagingApi {

    private static final String TAG = "AttendeeMessagingApi";

    private static AttendeeMessagingApi sInstance;

    public static synchronized AttendeeMessagingApi getInstance() {
        if (sInstance == null) {
            sInstance = new AttendeeMessagingApi();
        }
        return sInstance;
    }

    /**
     * Fetches the new direct messages from the backend. Not there yet: logged.
     */
    public void syncDirectMessages(Context context) {
        Log.i(TAG, "syncDirectMessages: the direct messages come with their issue");
    }
}
