package com.selbero.azimov.collection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendees who joined a session's radar, as the session live API lists them: one object per
 * attendee with its attendee_serial and name.
 */
public class AttendeesInSessionLive {

    private final JSONArray mJoinedUsersInfo;

    public AttendeesInSessionLive(JSONArray joinedUsersInfo) {
        mJoinedUsersInfo = joinedUsersInfo != null ? joinedUsersInfo : new JSONArray();
    }

    /**
     * @return the serials of the attendees on the radar
     */
    public List<String> getSerialsOfJoinedAttendees() {
        final List<String> serials = new ArrayList<>();
        for (int i = 0; i < mJoinedUsersInfo.length(); i++) {
            final JSONObject user = mJoinedUsersInfo.optJSONObject(i);
            if (user != null && user.has("attendee_serial")) {
                serials.add(user.optString("attendee_serial"));
            }
        }
        return serials;
    }
}
