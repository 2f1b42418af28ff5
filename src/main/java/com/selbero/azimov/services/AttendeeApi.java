package com.selbero.azimov.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attendee (user) of the current pid: login state, profile flags and the attendee DB that is
 * attached to the event DB as "attendee".
 */
public class AttendeeApi {

    private static final String TAG = "AttendeeApi";

    private static AttendeeApi sInstance;

    /**
     * Posted on the bus when the attendee has logged in.
     */
    public static class OnAttendeeLogin {
    }

    public static synchronized AttendeeApi getInstance() {
        if (sInstance == null) {
            sInstance = new AttendeeApi();
        }
        return sInstance;
    }

    /**
     * @return true if the app asks for a login before it starts (Settings key
     * CONFIG_login_on_app_start, default false)
     */
    public static boolean needsLoginOnAppStart(Context context) {
        return Settings.getBoolean("CONFIG_login_on_app_start", false);
    }

    /**
     * @return true if there is a session token for the current pid
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(Sync.getToken());
    }

    /**
     * Logs in. This base has no login form: it renews a stored session, and otherwise reports no
     * result (null).
     */
    public void authenticate(FragmentActivity activity, final OnFinishListener onFinishListener) {
        if (TextUtils.isEmpty(Sync.getRefreshToken(activity, Model.getPid()))) {
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFinishListener.onFinish(null);
                }
            });
        } else {
            renewSession(onFinishListener);
        }
    }

    /**
     * Logs in with the token and refresh token of a login link: they are stored for the current
     * pid and the session is renewed with them.
     */
    public void passwordLessAuthenticate(String token, String refresh,
            OnFinishListener onFinishListener) {
        getSessionPrefs().edit()
                .putString("Sync_token", token)
                .putString("Sync_refresh_token", refresh)
                .apply();
        renewSession(onFinishListener);
    }

    /**
     * Renews the session of the current pid; on failure its tokens are removed. The listener is
     * called on the UI thread.
     */
    private void renewSession(final OnFinishListener onFinishListener) {
        final SharedPreferences sessionPrefs = getSessionPrefs();
        SyncRefreshTokenRequest.run(Controller.getContext(), new OnSyncFinishListener() {
            private boolean mReported;

            @Override
            public synchronized void onFinish(final boolean success, int code) {
                // A failed read reports twice (from onRead of the error body, then onFinish).
                if (mReported) {
                    return;
                }
                mReported = true;
                if (!success) {
                    sessionPrefs.edit()
                            .remove("Sync_token")
                            .remove("Sync_refresh_token")
                            .apply();
                }
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            BusProvider.post(new OnAttendeeLogin());
                        }
                        onFinishListener.onFinish(success);
                    }
                });
            }
        });
    }

    /**
     * @return true if the attendee is hidden from the attendee list
     */
    public boolean hasAttendeeListOptOut() {
        return getSessionPrefs().getBoolean("Sync_user_attendee_list_opt_out", false);
    }

    /**
     * Shows the attendee in the attendee list, on the server.
     *
     * @param onFinishListener told the result; may be null
     */
    public void optInAttendeeList(OnFinishListener onFinishListener) {
        updateProfileVisible(true, onFinishListener);
    }

    /**
     * Hides the attendee from the attendee list, on the server.
     *
     * @param onFinishListener told the result; may be null
     */
    public void optOutAttendeeList(Context context, OnFinishListener onFinishListener) {
        updateProfileVisible(false, onFinishListener);
    }

    private void updateProfileVisible(boolean visible, final OnFinishListener onFinishListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("profile_visible", visible ? "1" : "0");
        } catch (JSONException e) {
            Log.e(TAG, "updateProfileVisible", e);
        }
        EbApiRequest.with(EbApiEndpoint.profile_update)
                .withJSONObject(body)
                .withStringListener(new OnStringListener() {
                    @Override
                    public void onStringReady(boolean success, String s, boolean onNewThread) {
                        if (onFinishListener != null) {
                            onFinishListener.onFinish(success);
                        }
                    }
                })
                .startRequest();
    }

    /**
     * @return the original serial of the attendee, or null
     */
    public String getCurrentAttendeeOriginalSerial() {
        return getSessionPrefs().getString("Sync_original_serial", null);
    }

    /**
     * @return the version of the attendee DB of the current pid, or "" when there is none
     */
    public String getCurrentDBVersion(Context context) {
        return Sync.getSharedPrefs(context, Model.getPid()).getString("Sync_attendee_db_version", "");
    }

    /**
     * @return the password of the attendee DB of the current pid, or ""
     */
    public String getDBPass() {
        return getSessionPrefs().getString("Sync_attendee_db_pass", "");
    }

    /**
     * Attaches the attendee DB of the current pid, when it exists, to the open event DB.
     *
     * @return true if it is attached
     */
    public boolean attachDB() {
        File attendeeDb = new File(Database.getDatabaseFolder(Controller.getContext())
                + Model.getPid() + "_attendees.sqlite");
        if (!attendeeDb.exists() || !Database.isDBOpened()) {
            return false;
        }
        try {
            if (isAttached()) {
                return true;
            }
            String pass = getDBPass();
            if (TextUtils.isEmpty(pass)) {
                Database.getDB().execSQL("ATTACH DATABASE ? AS attendee", attendeeDb.getPath());
            } else {
                Database.getDB().execSQL("ATTACH DATABASE ? AS attendee KEY ?",
                        attendeeDb.getPath(), pass);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "attachDB", e);
            return false;
        }
    }

    private boolean isAttached() {
        Cursor cursor = Database.getDB().query("PRAGMA database_list");
        try {
            while (cursor.moveToNext()) {
                if ("attendee".equals(cursor.getString(1))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private SharedPreferences getSessionPrefs() {
        return Sync.getSharedPrefs(Controller.getContext(), Model.getPid());
    }
}
