package com.selbero.azimov.store;

import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.util.SqlQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The friends of the logged-in attendee: the attendees who share their schedule with the user,
 * each with the events of that schedule, as the backend's friend_share endpoint gives them. The
 * user shares the own schedule (the favourite events) with an attendee through the same endpoint.
 */
public class ShareMyScheduleStore {

    private static ShareMyScheduleStore sInstance;

    /**
     * The friends, by attendee serial, in the order the backend gave them
     */
    private final Map<String, Friend> mFriends = new LinkedHashMap<>();

    /**
     * The attendees the user shared the own schedule with here
     */
    private final Set<String> mSharedWith = new LinkedHashSet<>();

    /**
     * An attendee who shares a schedule with the user
     */
    public static class Friend {
        public final String mSerial;
        public final String mName;
        public final List<Long> mEvents;

        Friend(String serial, String name, List<Long> events) {
            mSerial = serial;
            mName = name;
            mEvents = events;
        }
    }

    public static synchronized ShareMyScheduleStore getInstance() {
        if (sInstance == null) {
            sInstance = new ShareMyScheduleStore();
        }
        return sInstance;
    }

    /**
     * Loads the user's friends and their schedules from the backend.
     *
     * @param listener hears whether they were loaded (false when nobody is logged in), with the
     *                 backend's message on a failure
     */
    public void sync(final OnFinishListenerWithErrorMsg listener) {
        post(new JSONObject(), listener);
    }

    /**
     * Shares the user's schedule (the favourite events) with the attendee, then reloads the
     * friends.
     */
    public void shareWith(long attendeeSerial, final OnFinishListenerWithErrorMsg listener) {
        final JSONObject body = new JSONObject();
        try {
            body.put("share_with", attendeeSerial);
            body.put("events", new JSONArray(EventFavorites.getFavoriteSerials()));
        } catch (JSONException e) {
            // never for these values
        }
        post(body, listener);
    }

    private void post(JSONObject body, final OnFinishListenerWithErrorMsg listener) {
        final String me = getMySerial();
        if (me == null) {
            listener.onFinish(false, null);
            return;
        }
        try {
            body.put("attendee_serial", me);
        } catch (JSONException e) {
            // never for a string
        }
        final boolean sharing = body.has("share_with");
        final String sharedWith = body.optString("share_with");
        EbApiRequest.with(EbApiEndpoint.friend_share)
                .withJSONObject(body)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        if (success) {
                            if (sharing) {
                                mSharedWith.add(sharedWith);
                            }
                            readFriends(json.optJSONArray("friends"));
                        }
                        listener.onFinish(success, success || json == null ? null : json.optString("message", null));
                    }
                })
                .startRequest();
    }

    private synchronized void readFriends(JSONArray friends) {
        mFriends.clear();
        for (int i = 0; friends != null && i < friends.length(); i++) {
            final JSONObject friend = friends.optJSONObject(i);
            if (friend == null) {
                continue;
            }
            final List<Long> events = new ArrayList<>();
            final JSONArray schedule = friend.optJSONArray("events");
            for (int j = 0; schedule != null && j < schedule.length(); j++) {
                events.add(schedule.optLong(j));
            }
            final String name = (friend.optString("first_name") + " " + friend.optString("last_name")).trim();
            final String serial = friend.optString("attendee_serial");
            mFriends.put(serial, new Friend(serial, name, events));
        }
    }

    /**
     * @return the serial of the logged-in attendee, or null
     */
    public String getMySerial() {
        final AttendeeApi api = AttendeeApi.getInstance();
        final String serial = api.getCurrentAttendeeOriginalSerial();
        return api.isLoggedIn() && !TextUtils.isEmpty(serial) ? serial : null;
    }

    /**
     * @return the friend with the attendee serial, or null when that attendee shares no schedule
     * with the user
     */
    public synchronized Friend getFriend(long serial) {
        return mFriends.get(String.valueOf(serial));
    }

    /**
     * @return true when the user shared the own schedule with the attendee here
     */
    public synchronized boolean isSharedWith(long serial) {
        return mSharedWith.contains(String.valueOf(serial));
    }

    /**
     * @param serials attendee serials (for example the attendees on a session's radar)
     * @return the friends among them
     */
    public synchronized List<Attendee> getFriendsFrom(List<String> serials) {
        final List<Attendee> friends = new ArrayList<>();
        for (String serial : serials) {
            if (mFriends.containsKey(serial)) {
                friends.add(new Attendee(Long.parseLong(serial)));
            }
        }
        return friends;
    }

    /**
     * @return the query of the events of the friend's schedule (_id, name, time_start, time_stop,
     * time_display), by start time
     */
    public SqlQuery getScheduleQuery(Attendee attendee) {
        final Friend friend = getFriend(attendee.serial());
        return eventsQuery(friend == null ? Collections.<Long>emptyList() : friend.mEvents);
    }

    /**
     * @return the query of the events both in the friend's schedule and among the user's
     * favourites (same columns as getScheduleQuery)
     */
    public SqlQuery getEventsInCommonQuery(Attendee attendee) {
        final Friend friend = getFriend(attendee.serial());
        final List<Long> common = new ArrayList<>();
        if (friend != null) {
            common.addAll(friend.mEvents);
            common.retainAll(EventFavorites.getFavoriteSerials());
        }
        return eventsQuery(common);
    }

    private static SqlQuery eventsQuery(List<Long> serials) {
        final SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT serial AS _id, name, time_start, time_stop, time_display FROM event WHERE serial IN (");
        for (int i = 0; i < serials.size(); i++) {
            query.sqlAppend(i == 0 ? "?" : ", ?");
            query.sqlArgsAppend(String.valueOf(serials.get(i)));
        }
        query.sqlAppend(") ORDER BY time_start, sort_order, name");
        return query;
    }
}
