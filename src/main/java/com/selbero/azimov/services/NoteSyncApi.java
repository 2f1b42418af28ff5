package com.selbero.azimov.services;

import android.content.Context;
import android.database.Cursor;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's notes to the backend's note sync endpoint and merges the notes it returns,
 * as the favourites sync does: the notes not yet synchronised go up with the sync version
 * (a GET when there are none), and the backend answers with the notes changed since that
 * version and the new version.
 */
public class NoteSyncApi {

    private static final String TAG = "NoteSyncApi";

    public static final String PREF_NOTES_SYNC_VERSION = "PREF_NOTES_SYNC_VERSION";
    public static final String PREF_NOTES_SYNC_LAST_TIMESTAMP = "PREF_NOTES_SYNC_LAST_TIMESTAMP";

    private static NoteSyncApi sInstance;

    public static synchronized NoteSyncApi getInstance() {
        if (sInstance == null) {
            sInstance = new NoteSyncApi();
        }
        return sInstance;
    }

    /**
     * @return true when notes are sent each time one is saved (setting CONFIG_note_sync_on_click)
     */
    public boolean isAutoSyncOnNoteEnabled() {
        return CONFIG.noteSyncOnClick();
    }

    /**
     * Sends the notes not yet synchronised and merges the backend's ones. The listener (may be
     * null) hears true when the endpoint is off or the sync succeeded, false when nobody is
     * logged in or the request failed.
     */
    public void syncNotes(Context context, final OnFinishListener listener) {
        if (!EbApiEndpoint.note_sync.isEnabled()) {
            finish(listener, true);
            return;
        }
        if (!AttendeeApi.getInstance().isLoggedIn()) {
            finish(listener, false);
            return;
        }

        final List<Integer> sentIds = new ArrayList<>();
        JSONArray notes = getUnSynchronisedNotes(sentIds);

        ApiRequest request = EbApiRequest.with(EbApiEndpoint.note_sync);
        if (notes.length() == 0) {
            request.asGet();
        } else {
            JSONObject body = new JSONObject();
            try {
                body.put("version", Prefs.getInstance().get(PREF_NOTES_SYNC_VERSION, null));
                body.put("notes", notes);
            } catch (JSONException e) {
                Log.e(TAG, "syncNotes", e);
            }
            request.withJSONObject(body);
        }
        request.withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean success, JSONObject json) {
                if (success) {
                    processSyncResponse(json);
                    NoteFavorites.setSynchronised(sentIds);
                }
                finish(listener, success);
            }
        }).withVersionPrefKey(PREF_NOTES_SYNC_VERSION)
                .withLastSuccessfulTimestampPrefKey(PREF_NOTES_SYNC_LAST_TIMESTAMP)
                .startRequest();
    }

    /**
     * @return the notes not yet synchronised as {type, object_id, note, rating, value, timestamp};
     * their ids are added to ids
     */
    private JSONArray getUnSynchronisedNotes(List<Integer> ids) {
        JSONArray notes = new JSONArray();
        Cursor cursor = NoteFavorites.getUnSynchronised();
        try {
            while (cursor.moveToNext()) {
                JSONObject note = new JSONObject();
                note.put("type", cursor.getString(1));
                note.put("object_id", cursor.getLong(2));
                note.put("note", cursor.isNull(3) ? "" : cursor.getString(3));
                note.put("rating", cursor.getDouble(4));
                note.put("value", cursor.getInt(5));
                note.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_utc(cursor.getString(6))));
                notes.put(note);
                ids.add(cursor.getInt(0));
            }
        } catch (JSONException e) {
            Log.e(TAG, "getUnSynchronisedNotes", e);
        } finally {
            cursor.close();
        }
        return notes;
    }

    /**
     * Writes the notes of the response into the user database.
     */
    private void processSyncResponse(JSONObject json) {
        JSONArray notes = json.optJSONArray("notes");
        if (notes == null) {
            return;
        }
        try {
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.getJSONObject(i);
                Date date = DateUtil.datetimeFromIso8601(note.optString("timestamp", null));
                NoteFavorites.addSyncedNote(note.getString("type"), note.getLong("object_id"),
                        note.optString("note"), (float) note.optDouble("rating", 0),
                        note.optInt("value", 1), date != null ? DateUtil.getDatetimeAsUtcIsoString(date) : null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error when reading the notes sync response", e);
        }
    }

    private static void finish(OnFinishListener listener, boolean success) {
        if (listener != null) {
            listener.onFinish(success);
        }
    }
}
