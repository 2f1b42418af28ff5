package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.AttendeeProfile;
import com.selbero.azimov.pojo.DatabaseAccessRestrictionUpdater;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attendee (user) of the current pid: login, session renewal, profile, logout and the
 * attendee DB that is attached to the event DB as "attendees". The login form is the subclass's;
 * which subclass runs is the setting CONFIG_attendee_api_class.
 */
public abstract class AttendeeApi {

    private static final String TAG = "AttendeeApi";

    /**
     * The setting naming the AttendeeApi class (default AttendeeApiWithUsernamePassword)
     */
    private static final String SETTING_CLASS = "CONFIG_attendee_api_class";

    /**
     * Push tags that belong to the user (set at login), removed at logout
     */
    private static final String[] USER_TAG_PREFIXES = {"role/", "ua_tag/"};

    private static AttendeeApi sInstance;

    /**
     * True while the attendee DB is being checked for or downloaded
     */
    private static boolean sDbDownloading;

    /**
     * The current pid, set each time the instance is asked for
     */
    protected String mPid;

    /**
     * Posted on the bus when the attendee has logged in.
     */
    public static class OnAttendeeLogin {
    }

    /**
     * Posted on the bus when the attendee's profile has changed (updated, or gone at logout).
     */
    public static class OnAttendeeProfileUpdated {
    }

    /**
     * Posted on the bus when the attendee DB has been attached to the event DB.
     */
    public static class OnAttendeeDbReady {
    }

    /**
     * Hears the end of a login started by {@link #login(FragmentActivity, OnAttendeeActivatedListener)}.
     */
    public interface OnAttendeeActivatedListener {
        /**
         * @param profileJustCreated true when the login created the attendee's profile
         */
        void onAttendeeActivated(boolean profileJustCreated);

        void onFail();

        void onCancel();
    }

    /**
     * Hears the attendee data imported from a social network.
     */
    public interface OnSocialNetworkProfileListener {
        void onSocialNetworkProfileSuccess(Map<String, String> attendeeData);
    }

    /**
     * @return the AttendeeApi of the class the setting CONFIG_attendee_api_class names; it is
     * built again when the setting names another class (e.g. once the event DB is open)
     */
    public static AttendeeApi getInstance() {
        String className = Settings.getString(SETTING_CLASS,
                AttendeeApiWithUsernamePassword.class.getName());
        synchronized (AttendeeApi.class) {
            if (sInstance == null || !sInstance.getClass().getName().equals(className)) {
                AttendeeApi api = null;
                try {
                    api = (AttendeeApi) Class.forName(className).newInstance();
                } catch (Exception e) {
                    Log.e(TAG, "Could not build " + className, e);
                }
                sInstance = api != null ? api : new AttendeeApiWithUsernamePassword();
            }
            sInstance.mPid = Model.getPid();
            return sInstance;
        }
    }

    /**
     * @return true if the app asks for a login before it starts (Settings key
     * CONFIG_login_on_app_start, default false)
     */
    public static boolean needsLoginOnAppStart(Context context) {
        return Settings.getBoolean("CONFIG_login_on_app_start", false);
    }

    /**
     * Logs in: the listener hears true, false, or null when the user gave up.
     */
    public abstract void authenticate(FragmentActivity activity, OnFinishListener onFinishListener);

    /**
     * Logs in with stored credentials, without asking.
     *
     * @return true if a login was started
     */
    public abstract boolean autoLogin(OnFinishListener listener,
            boolean triggerListenerAtAutoLoginFailure);

    /**
     * Imports the attendee's profile from the login's account.
     */
    protected abstract void importProfile(Activity activity, OnFinishListener onProfileImportFinished);

    /**
     * Forgets the stored credentials.
     */
    public abstract void clearUsernamePassword();

    /**
     * @return a listener that sends imported attendee data to the profile, then tells the
     * listener the result
     */
    protected OnSocialNetworkProfileListener getOnSocialNetworkProfileListener(Activity activity,
            final OnFinishListener onFinishListener) {
        return new OnSocialNetworkProfileListener() {
            @Override
            public void onSocialNetworkProfileSuccess(Map<String, String> attendeeData) {
                if (attendeeData.isEmpty()) {
                    // nothing to import
                    onFinishListener.onFinish(true);
                } else {
                    updateAttendeeProfile(new HashMap<String, String>(attendeeData), null,
                            onFinishListener);
                }
            }
        };
    }

    /**
     * Logs in with the login form; on success OnAttendeeLogin is posted. (A login here never
     * creates the profile: it is the server's.)
     */
    public void login(FragmentActivity activity, final OnAttendeeActivatedListener listener) {
        authenticate(activity, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success == null) {
                    listener.onCancel();
                } else if (success) {
                    BusProvider.post(new OnAttendeeLogin());
                    checkForDbUpdate();
                    listener.onAttendeeActivated(false);
                } else {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * Logs in as login(activity, listener) does, for callers that may give no listener (the intro's
     * login page moves on from the OnAttendeeLogin event). The profile is the server's, so
     * createProfile changes nothing here.
     */
    public void login(FragmentActivity activity, OnAttendeeActivatedListener listener,
            boolean createProfile) {
        if (listener == null) {
            listener = new OnAttendeeActivatedListener() {
                @Override
                public void onAttendeeActivated(boolean profileJustCreated) {
                }

                @Override
                public void onFail() {
                }

                @Override
                public void onCancel() {
                }
            };
        }
        login(activity, listener);
    }

    /**
     * Imports the attendee's profile from a social network. No social network SDK is in this
     * build, so the import fails: the listener hears false.
     */
    public void importProfileFromSocialNetwork(FragmentActivity activity, SocialNetwork socialNetwork,
            OnFinishListener onFinishListener) {
        Log.e(TAG, "No SDK to import the profile from " + socialNetwork);
        onFinishListener.onFinish(false);
    }

    /**
     * @return true when the event asks attendees to link their badge (setting
     * CONFIG_badge_activation, off by default) and the logged-in attendee's profile has no badge
     * (QR) code yet
     */
    public boolean needsBadgeActivation() {
        return Settings.getBoolean("CONFIG_badge_activation", false) && isLoggedIn()
                && TextUtils.isEmpty(getSessionPrefs().getString("pref_qr_code", ""));
    }

    /**
     * Links the attendee's badge: asks for the badge code, has the server check it, then link it,
     * and keeps it as the profile's badge (QR) code when the server takes it. The listener hears
     * true, false, or null when the user gave up.
     */
    public void activateBadge(final Activity activity, final OnFinishListener onFinishListener) {
        final EditText code = new EditText(activity);
        code.setHint(R.string.badge_activation_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.badge_activation_title)
                .setView(code)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String qrCode = code.getText().toString().trim();
                        sendBadgeCode(EbApiEndpoint.activate_badge, qrCode, new ApiRequest.OnJsonObjectListener() {
                            @Override
                            public void onJsonObjectReady(boolean checked, JSONObject json) {
                                if (!checked) {
                                    onBadgeActivated(activity, qrCode, false, onFinishListener);
                                    return;
                                }
                                sendBadgeCode(EbApiEndpoint.confirm_badge_activation, qrCode, new ApiRequest.OnJsonObjectListener() {
                                    @Override
                                    public void onJsonObjectReady(boolean linked, JSONObject json) {
                                        onBadgeActivated(activity, qrCode, linked, onFinishListener);
                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onFinishListener.onFinish(null);
                    }
                })
                .show();
    }

    /**
     * Sends the badge code to the badge check or link endpoint.
     */
    private void sendBadgeCode(EbApiEndpoint endpoint, String qrCode, ApiRequest.OnJsonObjectListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("qr_code", qrCode);
        } catch (JSONException e) {
            Log.e(TAG, "activateBadge", e);
        }
        ApiRequest request = EbApiRequest.with(endpoint)
                .withJSONObject(body)
                .withJsonObjectListener(listener);
        request.withRefreshHandler(getTokenRefreshHandler());
        request.startRequest();
    }

    private void onBadgeActivated(Activity activity, String qrCode, boolean success, OnFinishListener onFinishListener) {
        if (success) {
            getSessionPrefs().edit().putString("pref_qr_code", qrCode).apply();
        } else {
            Toast.makeText(activity, R.string.badge_activation_failed, Toast.LENGTH_LONG).show();
        }
        onFinishListener.onFinish(success);
    }

    /**
     * @return true unless the attendee chose to be hidden from the attendee list (which the
     * settings change)
     */
    public boolean hasAttendeeListPermission() {
        return !hasAttendeeListOptOut();
    }

    /**
     * @return true if the attendee DB of the current pid is on the device
     */
    public boolean isDBPresent() {
        return getDBFile().exists();
    }

    /**
     * @return the user id of the logged-in attendee, -1 when nobody is logged in
     */
    public long getCurrentAttendeeId() {
        return isLoggedIn() ? getSessionPrefs().getLong("Sync_user_id", -1) : -1;
    }

    /**
     * @return true if there is a session token for the current pid
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(Sync.getToken());
    }

    /**
     * Logs in with the token and refresh token of a login link: they are stored for the current
     * pid and the session is renewed with them.
     */
    public void passwordLessAuthenticate(String token, String refresh,
            final OnFinishListener onFinishListener) {
        getSessionPrefs().edit()
                .putString("Sync_token", token)
                .putString("Sync_refresh_token", refresh)
                .apply();
        renewSession(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success) {
                    BusProvider.post(new OnAttendeeLogin());
                    checkForDbUpdate();
                }
                onFinishListener.onFinish(success);
            }
        });
    }

    /**
     * Renews the session of the current pid; on failure its tokens are removed. The listener is
     * called on the UI thread with true or false.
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
                        onFinishListener.onFinish(success);
                    }
                });
            }
        });
    }

    /**
     * @return a handler that renews the expired session of a request, then reruns the request
     */
    public TokenRefreshHandler getTokenRefreshHandler() {
        return new TokenRefreshHandler() {
            @Override
            public void runOnRefresh(final HttpRequest request) {
                renewSession(new OnFinishListener() {
                    @Override
                    public void onFinish(Boolean success) {
                        if (success) {
                            request.onTokenRefreshSuccess();
                        } else {
                            request.onTokenRefreshFailed();
                        }
                    }
                });
            }
        };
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

    private void updateProfileVisible(boolean visible, OnFinishListener onFinishListener) {
        HashMap<String, String> profileData = new HashMap<>();
        profileData.put("profile_visible", visible ? "1" : "0");
        updateAttendeeProfile(profileData, null, onFinishListener);
    }

    /**
     * Sends profile fields to the server (an expired session is renewed first); the profile the
     * server answers is stored and OnAttendeeProfileUpdated is posted.
     *
     * @param profileData      the public fields, e.g. first_name, picture_url
     * @param privateData      fields only the attendee and the organiser see, or null
     * @param onFinishListener told the result on the UI thread; may be null
     */
    public void updateAttendeeProfile(HashMap<String, String> profileData,
            Map<String, String> privateData, final OnFinishListener onFinishListener) {
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, String> field : profileData.entrySet()) {
                body.put(field.getKey(), field.getValue());
            }
            if (privateData != null) {
                body.put("private_data", new JSONObject(privateData));
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateAttendeeProfile", e);
        }
        ApiRequest request = EbApiRequest.with(EbApiEndpoint.profile_update)
                .withJSONObject(body)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        JSONObject data = null;
                        if (success && json != null) {
                            JSONObject user = json.optJSONObject("user");
                            JSONObject profile = user == null ? null : user.optJSONObject("profile");
                            data = profile == null ? null : profile.optJSONObject("data");
                        }
                        if (data != null) {
                            saveProfileData(data);
                            BusProvider.post(new OnAttendeeProfileUpdated());
                        }
                        if (onFinishListener != null) {
                            onFinishListener.onFinish(data != null);
                        }
                    }
                });
        request.checkToken(HttpRequest.TokenType.EXTERNAL);
        request.withRefreshHandler(getTokenRefreshHandler());
        request.startRequest();
    }

    /**
     * Stores the profile data the server gave, in the keys the login stores it in.
     */
    private void saveProfileData(JSONObject data) {
        SharedPreferences.Editor editor = getSessionPrefs().edit()
                .putBoolean("Sync_user_profile_exists", true)
                .putBoolean("Sync_user_share_my_schedule_enabled",
                        data.optString("share_my_schedule", "0").equals("1"))
                .putString("pref_qr_code", data.optString("qr_code"))
                .putString("Sync_user_data", data.toString());
        if (Product.getInstance().getExternalOptInApi() == null) {
            editor.putBoolean("Sync_user_attendee_list_opt_out",
                    data.optString("profile_visible", "1").equals("0"));
        }
        editor.apply();

        SharedPreferences.Editor extEditor = Sync.getExtPreferences().getSharedPrefs().edit()
                .putString("external_user_picture_url", data.optString("picture_url"))
                .putString("external_user_picture_big_url", data.optString("picture_big_url"));
        String fullName = data.optString("first_name") + " " + data.optString("last_name");
        if (!Util.isEmptyOrWhiteSpaces(fullName)) {
            extEditor.putString("external_user_profile_name", fullName);
        }
        extEditor.apply();
    }

    /**
     * @return the profile of the logged-in attendee, as the login and profile updates stored it
     */
    public AttendeeProfile getProfile() {
        SharedPreferences sessionPrefs = getSessionPrefs();
        Preference extPrefs = Sync.getExtPreferences();
        JSONObject data;
        try {
            data = new JSONObject(sessionPrefs.getString("Sync_user_data", "{}"));
        } catch (JSONException e) {
            data = new JSONObject();
        }
        return new AttendeeProfile(
                extPrefs.get("external_user_profile_name", ""),
                data.optString("first_name"),
                data.optString("last_name"),
                extPrefs.get("external_user_picture_url", ""),
                extPrefs.get("external_user_picture_big_url", ""),
                sessionPrefs.getString("pref_qr_code", ""),
                sessionPrefs.getBoolean("Sync_user_share_my_schedule_enabled", false),
                !hasAttendeeListOptOut());
    }

    /**
     * Logs the attendee out: the session ends on the server, then its tokens, profile,
     * credentials and push tags are removed here. When the app needs a login to start, it starts
     * again from the Loader, which asks for the login.
     */
    public void logout(FragmentActivity activity) {
        Context context = Controller.getContext();
        String token = Sync.getToken(mPid);
        if (!TextUtils.isEmpty(token)) {
            // The token is read now: it is removed before the request is sent
            JSONObject body = new JSONObject();
            try {
                body.put("refresh", Sync.getRefreshToken(context, mPid));
            } catch (JSONException e) {
                Log.e(TAG, "logout", e);
            }
            EbApiRequest.with(EbApiEndpoint.logout)
                    .withHeader(Sync.HEADER_TOKEN, token)
                    .withJSONObject(body)
                    .startRequest();
        }

        PushServiceAdapter pushService = PushServiceAdapter.getInstance();
        Set<String> userTags = new HashSet<>();
        for (String tag : pushService.getTags()) {
            for (String prefix : USER_TAG_PREFIXES) {
                if (tag.startsWith(prefix)) {
                    userTags.add(tag);
                }
            }
        }
        pushService.removeTags(userTags);

        clearUsernamePassword();
        Sync.getSharedPrefs(context, mPid).edit().clear().apply();
        Preference extPrefs = Sync.getExtPreferences();
        extPrefs.remove("external_user_picture_url");
        extPrefs.remove("external_user_picture_big_url");
        extPrefs.remove("external_user_profile_name");
        extPrefs.remove("external_user_profile_email");
        PrefsGlobal.getInstance().remove("Sync_username");

        // analytics and the access restrictions were set for this user
        Analytics.getInstance().clearInstance();
        new DatabaseAccessRestrictionUpdater().resetTable(true);

        BusProvider.post(new OnAttendeeProfileUpdated());

        if (needsLoginOnAppStart(context)) {
            Intent intent = new Intent(activity, Loader.getLoaderClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * @return the logged-in attendee (the user id the login stored), or null when nobody is
     * logged in
     */
    public Attendee getCurrentAttendee() {
        if (!isLoggedIn()) {
            return null;
        }
        long userId = getSessionPrefs().getLong("Sync_user_id", -1);
        return userId > 0 ? new Attendee(userId) : null;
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
     * @return true while the attendee DB is being checked for or downloaded
     */
    public boolean isDatabaseDownloading() {
        return sDbDownloading;
    }

    /**
     * Asks the server, when the attendee is logged in, for an attendee DB newer than the one of
     * the current pid; a newer one is downloaded, its version stored, and it is attached (which
     * posts OnAttendeeDbReady).
     */
    public void checkForDbUpdate() {
        synchronized (AttendeeApi.class) {
            if (!isLoggedIn() || sDbDownloading) {
                return;
            }
            sDbDownloading = true;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("version", getCurrentDBVersion(Controller.getContext()));
        } catch (JSONException e) {
            Log.e(TAG, "checkForDbUpdate", e);
        }
        ApiRequest request = EbApiRequest.with(EbApiEndpoint.attendee_list_get_updates)
                .withJSONObject(body)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        String url = success ? json.optString("content") : "";
                        if (TextUtils.isEmpty(url)) {
                            sDbDownloading = false;
                        } else {
                            downloadDB(url, json.optString("version"));
                        }
                    }
                });
        request.withRefreshHandler(getTokenRefreshHandler());
        request.startRequest();
    }

    /**
     * Downloads the attendee DB beside its file, then puts it in the file's place, stores its
     * version and attaches it
     */
    private void downloadDB(String url, final String version) {
        final File download = new File(getDBFile().getPath() + ".download");
        XomoAPI.dbContentAsync(Controller.getContext(), download, url, null, new OnFinishListener() {
            @Override
            public void onFinish(final Boolean success) {
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            try {
                                if (Database.isDBOpened() && isAttached()) {
                                    Database.getDB().execSQL("DETACH DATABASE attendees");
                                }
                            } catch (Exception e) {
                                // the event DB was closed or reopened meanwhile: the Loader attaches the new file
                                Log.e(TAG, "downloadDB", e);
                            }
                            download.renameTo(getDBFile());
                            getSessionPrefs().edit().putString("Sync_attendee_db_version", version).apply();
                            attachDB();
                        }
                        sDbDownloading = false;
                    }
                });
            }
        });
    }

    /**
     * @return the password of the attendee DB of the current pid, or ""
     */
    public String getDBPass() {
        return getSessionPrefs().getString("Sync_attendee_db_pass", "");
    }

    /**
     * Attaches the attendee DB of the current pid, when it exists, to the open event DB, and
     * checks for a newer one (see checkForDbUpdate).
     *
     * @return true if it is attached
     */
    public boolean attachDB() {
        checkForDbUpdate();
        File attendeeDb = getDBFile();
        if (!attendeeDb.exists() || !Database.isDBOpened()) {
            return false;
        }
        try {
            if (isAttached()) {
                return true;
            }
            String pass = getDBPass();
            if (TextUtils.isEmpty(pass)) {
                Database.getDB().execSQL("ATTACH DATABASE ? AS attendees", attendeeDb.getPath());
            } else {
                Database.getDB().execSQL("ATTACH DATABASE ? AS attendees KEY ?",
                        attendeeDb.getPath(), pass);
            }
            BusProvider.post(new OnAttendeeDbReady());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "attachDB", e);
            return false;
        }
    }

    /**
     * @return the file of the attendee DB of the current pid
     */
    private File getDBFile() {
        return new File(Database.getDatabaseFolder(Controller.getContext())
                + Model.getPid() + "_attendees.sqlite");
    }

    private boolean isAttached() {
        Cursor cursor = Database.getDB().query("PRAGMA database_list");
        try {
            while (cursor.moveToNext()) {
                if ("attendees".equals(cursor.getString(1))) {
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
