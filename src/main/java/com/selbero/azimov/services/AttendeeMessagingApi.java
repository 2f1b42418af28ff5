package com.selbero.azimov.services;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The attendees' direct messages and e-mails: sending and syncing the messages, and whether the logged-in attendee may use them (a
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

    /** The Prefs key of the version of the last direct message sync */
    private static final String PREF_SYNC_VERSION = "PREF_DIRECT_MESSAGES_SYNC_VERSION";

    private boolean mSyncing;
    private boolean mSyncAgain;

    /**
     * Bus event: a sync brought new messages, or read flags, of these conversations
     */
    public static class OnNewDirectMessagesSynced {
        /** The serials of the other attendees of the conversations */
        public final Collection<Integer> mOtherAttendeeIds;

        public OnNewDirectMessagesSynced(Collection<Integer> otherAttendeeIds) {
            mOtherAttendeeIds = otherAttendeeIds;
        }
    }

    /**
     * Bus event: messages the user wrote were sent
     */
    public static class OnPendingDirectMessageSent {
    }

    /**
     * Syncs the direct messages with the backend (EbApiEndpoint.message_sync): sends the user's
     * new messages and the read flags of the messages read here, and brings the messages and read
     * flags changed since the last sync. Request: {version, messages: [{uuid, to, message,
     * timestamp}], read: [uuid]}; answer: {version, messages: [{uuid, from, to, message,
     * timestamp, read}]}. A sync asked for while one runs runs after it.
     */
    public void syncDirectMessages(Context context) {
        final Attendee user = AttendeeApi.getInstance().getCurrentAttendee();
        if (user == null) {
            return;
        }
        synchronized (this) {
            if (mSyncing) {
                mSyncAgain = true;
                return;
            }
            mSyncing = true;
        }
        final List<String> sent = new ArrayList<>();
        final List<String> readFlags = new ArrayList<>();
        JSONObject body = new JSONObject();
        try {
            JSONArray messages = new JSONArray();
            Cursor pending = DirectMessages.getPendingMessages();
            while (pending.moveToNext()) {
                messages.put(new JSONObject()
                        .put("uuid", pending.getString(0))
                        .put("to", pending.getLong(1))
                        .put("message", pending.getString(2))
                        .put("timestamp", pending.getString(3)));
                sent.add(pending.getString(0));
            }
            pending.close();
            Cursor read = DirectMessages.getPendingReadFlags();
            while (read.moveToNext()) {
                readFlags.add(read.getString(0));
            }
            read.close();
            body.put("version", Prefs.getInstance().get(PREF_SYNC_VERSION, null))
                    .put("messages", messages)
                    .put("read", new JSONArray(readFlags));
        } catch (JSONException e) {
            Log.e(TAG, "syncDirectMessages", e);
        }
        EbApiRequest.with(EbApiEndpoint.message_sync)
                .withJSONObject(body)
                .withVersionPrefKey(PREF_SYNC_VERSION)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        if (success) {
                            onSynced(user.serial(), sent, readFlags, json.optJSONArray("messages"));
                        } else {
                            Log.w(TAG, "The direct messages could not be synced");
                        }
                        boolean again;
                        synchronized (AttendeeMessagingApi.this) {
                            mSyncing = false;
                            again = mSyncAgain;
                            mSyncAgain = false;
                        }
                        if (again) {
                            syncDirectMessages(Controller.getContext());
                        }
                    }
                })
                .startRequest();
    }

    private void onSynced(long userSerial, List<String> sent, List<String> readFlags, JSONArray messages) {
        for (String uuid : sent) {
            DirectMessages.setSynchronised(uuid);
        }
        for (String uuid : readFlags) {
            DirectMessages.setSynchronised(uuid);
        }
        Set<Integer> changed = new LinkedHashSet<>();
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            boolean fromUser = message.optLong("from") == userSerial;
            int other = (int) (fromUser ? message.optLong("to") : message.optLong("from"));
            if (DirectMessages.saveSyncedMessage(message.optString("uuid"), other, fromUser,
                    message.optString("message"), message.optString("timestamp"), message.optBoolean("read"))) {
                changed.add(other);
            }
        }
        if (!sent.isEmpty()) {
            BusProvider.post(new OnPendingDirectMessageSent());
        }
        if (!changed.isEmpty()) {
            BusProvider.post(new OnNewDirectMessagesSynced(changed));
        }
    }

    /**
     * The received messages of the conversation are read: marked so here, and reported to the
     * backend (their sender sees them read).
     */
    public void flagConversationAsRead(Context context, int otherAttendeeSerial) {
        if (DirectMessages.flagConversationAsRead(otherAttendeeSerial) > 0) {
            syncDirectMessages(context);
        }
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
