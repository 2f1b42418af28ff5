package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The attendees' direct messages and e-mails: whether the logged-in attendee may use them (a
 * permission) and accepts them (a field of the attendee's profile, kept on the server).
 */
public class AttendeeMessagingApi {

    private static final String TAG = "AttendeeMessagingApi";

    /** The profile fields of the choices: "1" accepts, "0" refuses */
    private static final String FIELD_DIRECT_MESSAGES = "allow_direct_messages";
    private static final String FIELD_EMAILS = "allow_emails";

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

    public static boolean hasCurrentAttendeeDirectMessagePermission(Context context) {
        return AttendeeApi.getInstance().isLoggedIn()
                && Restrictions.getInstance().isAllowed(Restrictions.Permission.direct_message);
    }

    public static boolean hasCurrentAttendeeEmailPermission(Context context) {
        return AttendeeApi.getInstance().isLoggedIn()
                && Restrictions.getInstance().isAllowed(Restrictions.Permission.email_message);
    }

    public static boolean hasCurrentAttendeeAllowedDirectMessages() {
        return isProfileFieldOn(FIELD_DIRECT_MESSAGES);
    }

    public static boolean hasCurrentAttendeeAllowedEmailMessages(Context context) {
        return isProfileFieldOn(FIELD_EMAILS);
    }

    /**
     * Accepts or refuses direct messages, on the server.
     *
     * @param listener told true once the server stored the choice
     */
    public void optInOutDirectMessages(boolean optIn, OnFinishListener listener) {
        updateProfileField(FIELD_DIRECT_MESSAGES, optIn, listener);
    }

    /**
     * Accepts or refuses e-mails, on the server.
     *
     * @param listener told true once the server stored the choice
     */
    public void optInOutEmails(boolean optIn, OnFinishListener listener) {
        updateProfileField(FIELD_EMAILS, optIn, listener);
    }

    private void updateProfileField(String field, boolean on, OnFinishListener listener) {
        HashMap<String, String> profileData = new HashMap<>();
        profileData.put(field, on ? "1" : "0");
        AttendeeApi.getInstance().updateAttendeeProfile(profileData, null, listener);
    }

    /**
     * @return true when the stored profile of the logged-in attendee has the field on (the default)
     */
    private static boolean isProfileFieldOn(String field) {
        try {
            final JSONObject data = new JSONObject(Sync.getSharedPrefs(Controller.getContext(), Model.getPid())
                    .getString("Sync_user_data", "{}"));
            return !"0".equals(data.optString(field, "1"));
        } catch (JSONException e) {
            return true;
        }
    }
}
