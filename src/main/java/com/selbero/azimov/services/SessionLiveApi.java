package com.selbero.azimov.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DataObjectUtil;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live side of a session (an event, or any object with a details screen): its radar (the
 * attendees who joined it), its stream of messages and its polls. Messages and polls are kept in
 * the user DB (SessionLiveStreamMessages, SessionLivePolls) and synced with the backend; what the
 * user wrote or answered is stored unsent first and goes with the next sync.
 */
public class SessionLiveApi {

    private static final String TABLE_POLLS = "SessionLivePolls";

    private static SessionLiveApi sInstance;

    /**
     * Hears the attendees on a session's radar.
     */
    public interface OnGetRadarUsersListener {
        /**
         * @param joinedUsersInfo one object per attendee: {attendee_serial, name}
         */
        void onSuccess(JSONArray joinedUsersInfo);

        void onFail();
    }

    /**
     * Hears the live counts of a session.
     */
    public interface OnSessionLiveInfoListener {
        /**
         * @param count              the attendees on the radar
         * @param unreadMessageCount the messages of the stream not stored here yet
         * @param unreadPollCount    the active polls not answered here
         */
        void onSessionLiveInfo(int count, int unreadMessageCount, int unreadPollCount);

        void onFailed();
    }

    public static synchronized SessionLiveApi getInstance() {
        if (sInstance == null) {
            sInstance = new SessionLiveApi();
        }
        return sInstance;
    }

    /**
     * @return the live session id of the object: its type and serial, e.g. "event_12"
     */
    public static String getSessionIdByDataObject(DataObject dataObject) {
        return dataObject.getType() + "_" + dataObject.serial();
    }

    /**
     * @return the object of a session id from getSessionIdByDataObject, or null
     */
    public static DataObject getDataObjectBySessionId(String sessionId) {
        int split = sessionId == null ? -1 : sessionId.lastIndexOf('_');
        if (split <= 0) {
            return null;
        }
        try {
            return DataObjectUtil.getObject(sessionId.substring(0, split),
                    Long.parseLong(sessionId.substring(split + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The logged-in attendee joins the object's session radar; nothing happens when nobody is
     * logged in.
     */
    public void joinSession(DataObject dataObject) {
        joinSession(dataObject, null);
    }

    /**
     * @param listener hears whether the backend took the join, or null
     */
    public void joinSession(DataObject dataObject, final OnFinishListener listener) {
        String attendee = AttendeeApi.getInstance().getCurrentAttendeeOriginalSerial();
        if (!AttendeeApi.getInstance().isLoggedIn() || TextUtils.isEmpty(attendee)) {
            if (listener != null) {
                listener.onFinish(false);
            }
            return;
        }
        JSONObject body = request(getSessionIdByDataObject(dataObject));
        put(body, "attendee_serial", attendee);
        EbApiRequest.with(EbApiEndpoint.radar_join)
                .withJSONObject(body)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        if (listener != null) {
                            listener.onFinish(success);
                        }
                    }
                })
                .startRequest();
    }

    /**
     * Loads the attendees on the session's radar.
     */
    public void getRadarUsers(String sessionId, final OnGetRadarUsersListener listener) {
        EbApiRequest.with(EbApiEndpoint.radar_details)
                .withJSONObject(request(sessionId))
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        JSONArray users = json == null ? null : json.optJSONArray("users");
                        if (success && users != null) {
                            listener.onSuccess(users);
                        } else {
                            listener.onFail();
                        }
                    }
                })
                .startRequest();
    }

    /**
     * Loads the session's counts: attendees on the radar, and the messages and polls not yet seen
     * here.
     */
    public void getSessionLiveInfo(DataObject dataObject, final OnSessionLiveInfoListener listener) {
        final String sessionId = getSessionIdByDataObject(dataObject);
        EbApiRequest.with(EbApiEndpoint.session_info)
                .withJSONObject(request(sessionId))
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        if (!success) {
                            listener.onFailed();
                            return;
                        }
                        int messages = json.optInt("message_count") - count(
                                "SELECT COUNT(*) FROM " + SessionLiveStreamMessages.TABLE_NAME
                                        + " WHERE session_id = ? AND pid = ? AND synchronised = 1", sessionId);
                        int polls = json.optInt("poll_count") - count(
                                "SELECT COUNT(*) FROM " + TABLE_POLLS + " WHERE session_id = ? AND pid = ?"
                                        + " AND active = 1 AND answers IS NOT NULL", sessionId);
                        listener.onSessionLiveInfo(json.optInt("user_count"),
                                Math.max(messages, 0), Math.max(polls, 0));
                    }
                })
                .startRequest();
    }

    /**
     * @return the stored stream messages of the session, oldest first: author, message, anonymous
     */
    public Cursor getStreamMessages(String sessionId) {
        return UserData.getInstance().getdb().rawQuery("SELECT author, message, anonymous FROM "
                + SessionLiveStreamMessages.TABLE_NAME + " WHERE session_id = ? AND pid = ? AND visible = 1"
                + " ORDER BY timestamp, _id", new String[]{sessionId, Model.getPid()});
    }

    /**
     * Stores the user's message unsent (as the logged-in attendee, else anonymous), then syncs
     * the stream.
     */
    public void postStreamMessage(String sessionId, String message, OnFinishListener listener) {
        AttendeeApi attendeeApi = AttendeeApi.getInstance();
        boolean loggedIn = attendeeApi.isLoggedIn();
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("pid", Model.getPid());
        values.put("message", message);
        values.put("uuid", UUID.randomUUID().toString());
        values.put("synchronised", 0);
        values.put("anonymous", loggedIn ? 0 : 1);
        if (loggedIn) {
            values.put("attendee_serial", attendeeApi.getCurrentAttendeeOriginalSerial());
            values.put("author", attendeeApi.getProfile().getFullName());
        }
        UserData.getInstance().getdb().insert(SessionLiveStreamMessages.TABLE_NAME, null, values);
        syncStream(sessionId, listener);
    }

    /**
     * Sends the session's unsent messages and stores the stream the backend answers with.
     */
    public void syncStream(final String sessionId, final OnFinishListener listener) {
        final SQLiteDatabase db = UserData.getInstance().getdb();
        JSONArray unsent = new JSONArray();
        Cursor cursor = db.rawQuery("SELECT uuid, attendee_serial, author, message, anonymous FROM "
                + SessionLiveStreamMessages.TABLE_NAME + " WHERE session_id = ? AND pid = ? AND synchronised = 0",
                new String[]{sessionId, Model.getPid()});
        try {
            while (cursor.moveToNext()) {
                JSONObject message = new JSONObject();
                put(message, "uuid", cursor.getString(0));
                put(message, "attendee_serial", cursor.getString(1));
                put(message, "author", cursor.getString(2));
                put(message, "message", cursor.getString(3));
                put(message, "anonymous", cursor.getInt(4));
                unsent.put(message);
            }
        } finally {
            cursor.close();
        }
        JSONObject body = request(sessionId);
        put(body, "messages", unsent);
        EbApiRequest.with(EbApiEndpoint.stream_sync)
                .withJSONObject(body)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        JSONArray messages = json == null ? null : json.optJSONArray("messages");
                        if (success && messages != null) {
                            storeStream(db, sessionId, messages);
                        }
                        if (listener != null) {
                            listener.onFinish(success && messages != null);
                        }
                    }
                })
                .startRequest();
    }

    /**
     * The backend's stream replaces the stored one, the user's sent messages included.
     */
    private static void storeStream(SQLiteDatabase db, String sessionId, JSONArray messages) {
        db.beginTransaction();
        try {
            db.delete(SessionLiveStreamMessages.TABLE_NAME, "session_id = ? AND pid = ? AND synchronised = 1",
                    new String[]{sessionId, Model.getPid()});
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("session_id", sessionId);
                values.put("pid", Model.getPid());
                values.put("uuid", message.optString("uuid"));
                values.put("attendee_serial", message.optString("attendee_serial"));
                values.put("author", message.optString("author"));
                values.put("message", message.optString("message"));
                values.put("timestamp", message.optString("timestamp"));
                values.put("anonymous", message.optInt("anonymous"));
                values.put("visible", message.optInt("visible", 1));
                values.put("synchronised", 1);
                db.insertWithOnConflict(SessionLiveStreamMessages.TABLE_NAME, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the stored polls of the session: _id, question, options (JSON array of texts),
     * results (JSON array of counts), num_users, answers (JSON array of option indexes or null)
     */
    public Cursor getPolls(String sessionId) {
        return UserData.getInstance().getdb().rawQuery("SELECT _id, question, options, results, num_users, answers"
                + " FROM " + TABLE_POLLS + " WHERE session_id = ? AND pid = ? AND active = 1 ORDER BY _id",
                new String[]{sessionId, Model.getPid()});
    }

    /**
     * Stores the user's answer to the poll unsent, then syncs the polls (which sends it).
     *
     * @param option the index of the chosen option
     */
    public void answerPoll(String sessionId, long pollId, int option, OnFinishListener listener) {
        ContentValues values = new ContentValues();
        values.put("answers", new JSONArray().put(option).toString());
        values.put("answers_sent", 0);
        UserData.getInstance().getdb().update(TABLE_POLLS, values, "_id = ? AND pid = ?",
                new String[]{String.valueOf(pollId), Model.getPid()});
        syncPolls(sessionId, listener);
    }

    /**
     * Sends the session's unsent answers and stores the polls the backend answers with.
     */
    public void syncPolls(final String sessionId, final OnFinishListener listener) {
        final SQLiteDatabase db = UserData.getInstance().getdb();
        JSONArray answers = new JSONArray();
        Cursor cursor = db.rawQuery("SELECT _id, answers FROM " + TABLE_POLLS
                        + " WHERE session_id = ? AND pid = ? AND answers IS NOT NULL AND answers_sent = 0",
                new String[]{sessionId, Model.getPid()});
        try {
            while (cursor.moveToNext()) {
                JSONObject answer = new JSONObject();
                put(answer, "poll_id", cursor.getLong(0));
                try {
                    put(answer, "answers", new JSONArray(cursor.getString(1)));
                } catch (JSONException e) {
                    continue;
                }
                answers.put(answer);
            }
        } finally {
            cursor.close();
        }
        JSONObject body = request(sessionId);
        put(body, "answers", answers);
        EbApiRequest.with(EbApiEndpoint.poll_sync)
                .withJSONObject(body)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        JSONArray polls = json == null ? null : json.optJSONArray("polls");
                        if (success && polls != null) {
                            storePolls(db, sessionId, polls);
                        }
                        if (listener != null) {
                            listener.onFinish(success && polls != null);
                        }
                    }
                })
                .startRequest();
    }

    /**
     * Stores the backend's polls. Answers kept here stay, and are marked sent: the backend has
     * them now.
     */
    private static void storePolls(SQLiteDatabase db, String sessionId, JSONArray polls) {
        String pid = Model.getPid();
        db.beginTransaction();
        try {
            ContentValues sent = new ContentValues();
            sent.put("answers_sent", 1);
            db.update(TABLE_POLLS, sent, "session_id = ? AND pid = ? AND answers IS NOT NULL",
                    new String[]{sessionId, pid});
            for (int i = 0; i < polls.length(); i++) {
                JSONObject poll = polls.optJSONObject(i);
                String id = String.valueOf(poll.optLong("id"));
                ContentValues values = new ContentValues();
                values.put("session_id", sessionId);
                values.put("pid", pid);
                values.put("question", poll.optString("question"));
                values.put("type", poll.optString("type"));
                values.put("options", String.valueOf(poll.optJSONArray("options")));
                values.put("results", String.valueOf(poll.optJSONArray("results")));
                values.put("num_users", poll.optInt("num_users"));
                values.put("active", poll.optInt("active", 1));
                if (db.update(TABLE_POLLS, values, "_id = ? AND pid = ?", new String[]{id, pid}) == 0) {
                    values.put("_id", poll.optLong("id"));
                    db.insert(TABLE_POLLS, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the body every live request starts with: the session and the pid
     */
    private static JSONObject request(String sessionId) {
        JSONObject body = new JSONObject();
        put(body, "session_id", sessionId);
        put(body, "pid", Model.getPid());
        return body;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // a key is never null here
        }
    }

    private static int count(String sql, String sessionId) {
        Cursor cursor = UserData.getInstance().getdb().rawQuery(sql, new String[]{sessionId, Model.getPid()});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
