/*
 * Logs a user in against the account API and stores the session and profile it returns. run checks
 * connectivity, then uses reflection to call createRequest on the class named by a config setting
 * (this class by default), and the constructor shows a loading dialog unless the call is silent.
 * The queued request posts the credentials as JSON, and onRead parses the reply and hands it to
 * saveProfile. saveProfile writes the token, expiry, roles, permissions and profile fields to
 * preferences and push tags, and SyncRefreshTokenRequest calls it too. Each result reaches
 * onFullyFinished or onNetworkError on the UI thread, which dismiss the dialog and notify the
 * OnSyncLoginRequest listener.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.dialogs.AlertDialogFragment;
import com.selbero.azimov.exceptions.AccountException;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.EventbaseUser;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.DialogPostWrapper;
import com.selbero.azimov.pojo.DatabaseAccessRestrictionUpdater;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can change the posted fields through getPostValues and see the parsed reply through
 * the two-argument onFullyFinished hook, and the reflective lookup in run lets a configured class
 * build the request instead.
 */
public class SyncLoginRequest extends XomoApiHttpRequest {

    // logs
    protected static final String TAG = "SyncLoginRequest";

    /**
     * Key in the profile data object whose value is stored under pref_qr_code.
     */
    private static final String JSON_QR_CODE = "qr_code";

    protected static final String TOKEN_SALT = "TOKEN_SALT_PLACEHOLDER";

    /**
     * Taken from Controller when the object is built; the context argument of the constructor is
     * not stored.
     */
    protected final Context mContext = Controller.getContext();

    protected OnSyncLoginRequest mOnSyncLoginRequest;

    protected String mUsername;

    protected String mPassword;

    protected SharedPreferences mDefaultPrefs;

    /**
     * When true, no loading dialog, popup or alert is shown, but the listener is still called.
     */
    protected boolean mSilent;

    /**
     * Stays null for silent requests; both finishing paths dismiss it only when it is set.
     */
    private DialogFragment mLoginDialog;

    /**
     * Run the login performs
     * 
     * @param context
     * @param syncLoginRequest
     * @param username
     * @param password
     * @param silent
     */
    public static void run(Context context,
            SyncLoginRequest.OnSyncLoginRequest syncLoginRequest,
            String username, String password, Boolean silent) {
        // When offline and silent, nothing is queued and the listener is never called.
        if (NetworkUtil.isInternetConnected()) {
            // The parameter types must match the createRequest signature exactly, with a boxed
            // Boolean. silent must be non-null, because it is unboxed both here and in the
            // constructor.
            Reflect.BuildClass.withClassNameSetting("CONFIG_favorite_sync_login_class")
                    .setDefaultClass(SyncLoginRequest.class)
                    .setParameterTypes(Context.class,
                            SyncLoginRequest.OnSyncLoginRequest.class,
                            String.class, String.class, Boolean.class)
                    .setParameters(context, syncLoginRequest, username, password, silent)
                    .runMethod("createRequest");
        } else if (!silent) {
            AlertUtil.getPopupAlert()
                    .text(R.string.internet_connection_error)
                    .show();
        }
    }

    /**
     * Enqueue the request
     * 
     * @param context
     * @param syncLoginRequest
     * @param username
     * @param password
     * @param silent
     */
    public static void createRequest(Context context,
            SyncLoginRequest.OnSyncLoginRequest syncLoginRequest,
            String username, String password, Boolean silent) {
        // The constructor runs on the caller's thread, so the loading dialog appears before the
        // queue runs the request.
        HttpQueue.addTask(new SyncLoginRequest(context, syncLoginRequest, username,
                password, silent));
    }

    /**
     * Basic helper constructor
     * 
     * @param syncLoginRequest
     */
    public SyncLoginRequest(OnSyncLoginRequest syncLoginRequest) {
        mOnSyncLoginRequest = syncLoginRequest;
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Constructor
     * 
     * @param context
     * @param syncLoginRequest
     * @param username
     * @param password
     * @param silent
     */
    public SyncLoginRequest(Context context,
            SyncLoginRequest.OnSyncLoginRequest syncLoginRequest,
            String username, String password, boolean silent) {
        this(syncLoginRequest);
        mUsername = username;
        mPassword = password;
        mSilent = silent;

        if (!silent) {
            // The dialog stays up until onFullyFinished or onNetworkError dismisses it.
            mLoginDialog = DialogController.showLoadingDialog();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.XomoApiHttpRequest#uri()
     */
    @Override
    public String uri() {
        // With no stored token for mPid (null or empty), the credentials go to live_authenticate;
        // any stored token selects add_identity.
        return TextUtils.isEmpty(Sync.getToken(mPid))
                ? EbApiEndpoint.live_authenticate.getUrl()
                : EbApiEndpoint.add_identity.getUrl();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.XomoApiHttpRequest#onWrite()
     */
    @Override
    protected Object onWrite() throws IOException {
        // getPostValues returns a fresh map that subclasses may extend, and ua_id is added to it
        // after.
        final Map<String, Object> postValues = getPostValues();

        // send ua_id for push notifications
        PushServiceAdapter pushService = PushServiceAdapter.getInstance();
        // Only the UrbanAirship adapter adds ua_id, and only when its device push id is non-empty.
        if (pushService instanceof UrbanAirship) {
            final String apid = pushService.getDevicePushId();
            if (!TextUtils.isEmpty(apid)) {
                postValues.put("ua_id", apid);
            }
        }

        JSONObject jSONObject = new JSONObject();
        // With org.json, a null value removes the key, so a null username sends no "user" field. A
        // JSONException stops the copy at that entry, and the partly filled object is still sent.
        try {
            for (Map.Entry<String, Object> entry : postValues.entrySet()) {
                jSONObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            Log.e(TAG, "onWrite", e);
        }

        return jSONObject.toString();
    }

    /**
     * @return Map of values to post
     */
    protected Map<String, Object> getPostValues() {
        // The pid comes from Model.getPid(), while uri and onRead use the inherited mPid.
        final Map<String, Object> postValues = new HashMap<String, Object>(3);
        postValues.put("user", mUsername);
        postValues.put("pass", mPassword);
        postValues.put("pid", Model.getPid());
        return postValues;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.XomoApiHttpRequest#onRead(java.net.HttpURLConnection)
     */
    @Override
    protected void onRead(final HttpURLConnection connection) throws IOException {
        String errorResponse = errorResponse();

        // A non-empty error body skips reading the response and reports a failure.
        if (TextUtils.isEmpty(errorResponse)) {
            String responseString = readString(connection);

            try {
                JSONObject profileJson = new JSONObject(responseString);
                // A reply that parses but carries error_code is reported as a failure with that
                // code, and its null message makes the default failure text appear.
                if (profileJson.has("error_code")) {
                    onFullyFinished(false, null, profileJson.getInt("error_code"));
                } else {
                    // saves the username
                    if (!TextUtils.isEmpty(mUsername)) {
                        // The username is saved before saveProfile. If saveProfile then throws,
                        // the name stays stored while the listener is told the login failed.
                        PrefsGlobal.getInstance().put("Sync_username", mUsername);
                    }
                    // A missing token, seconds, refresh, user or user.id field, or roles text that
                    // is not a JSON array, throws into the catch below and reports failure with
                    // errorCode 0.
                    saveProfile(mContext, profileJson, mPid, connection);
                    // The default hook ignores the JSON and reports success with errorCode 0.
                    onFullyFinished(true, profileJson);
                }
            } catch (JSONException e) {
                Log.e(TAG, "onRead", e);
                onFullyFinished(false);
            }
        } else {

            try {
                // The server's message field is logged, and a body that is not JSON or has no
                // message is logged raw. Either way the listener gets errorCode 0.
                String errorMsg = new JSONObject(errorResponse).getString("message");
                android.util.Log.i(TAG, "failed=" + errorMsg);
            } catch (JSONException e) {
                android.util.Log.i(TAG, "failed=" + errorResponse);
            }
            onFullyFinished(false);
        }
    }

    /**
     * Sub-classes can intercept the data before we callback
     * 
     * @param success
     * @param json
     */
    protected void onFullyFinished(boolean success, JSONObject json) {
        // Drops the JSON, so the listener receives errorCode 0.
        onFullyFinished(success);
    }

    /**
     * Save profile from the json response
     * 
     * @param context
     * @param profileJson
     * @param pid
     * @param conn
     * @throws JSONException
     */
    public static void saveProfile(Context context, JSONObject profileJson, String pid,
            HttpURLConnection conn) throws JSONException {
        // getString and getInt throw when the key is absent, which makes token and seconds
        // required, like refresh and user.id below.
        String token = profileJson.getString("token");
        int seconds = profileJson.getInt("seconds");
        // The long SECOND_IN_MILLIS keeps the multiplication in long. An int product overflows
        // above 2,147,483 seconds. Example: seconds 3600 gives now + 3,600,000 ms.
        long tokenExpires = System.currentTimeMillis() + seconds * DateUtils.SECOND_IN_MILLIS;
        String refreshToken = profileJson.getString("refresh");

        JSONObject userJson = profileJson.getJSONObject("user");
        long userId = userJson.getLong("id");

        // profile is optional; without it the defaults declared below are what gets stored.
        JSONObject profileJSONObject = userJson.optJSONObject("profile");

        // the profile's "populated" flag
        boolean isProfileExists = false;

        // true if the user enabled Share my schedule
        boolean isShareMyScheduleEnabled = false;

        // true if the profile is not visible in the attendee list
        boolean hasAttendeeListOptOut = false;

        // external ext url (profile picture)
        String pictureUrl = null;
        String pictureBigUrl = null;

        String extraData = null;

        // Stays 0 when there is no data object, but a data object without top_filter gives -1.
        int topFilter = 0;

        String qrCode = "";

        String originalSerial = null;

        String fullName = null;

        if (profileJSONObject != null) {
            // have a profile
            isProfileExists = profileJSONObject.optBoolean("populated", false);

            JSONObject userDataJson = profileJSONObject.optJSONObject("data");
            if (userDataJson != null) {
                String firstName = userDataJson.optString("first_name");
                String lastName = userDataJson.optString("last_name");
                // have a profile so use that display name
                fullName = firstName + " " + lastName;

                // Only the exact string "1" turns sharing on, and a missing value counts as "0".
                isShareMyScheduleEnabled = userDataJson.optString("share_my_schedule",
                        "0").equals("1");

                // Only the exact string "0" hides the profile, and a missing value counts as
                // visible.
                hasAttendeeListOptOut = userDataJson.optString("profile_visible",
                        "1").equals("0");

                // optString gives "" for a missing key, so these become "" when data exists and
                // stay null when it does not.
                pictureUrl = userDataJson.optString("picture_url");
                pictureBigUrl = userDataJson.optString("picture_big_url");

                // The whole data object is stored as text under Sync_user_data.
                extraData = userDataJson.toString();

                topFilter = userDataJson.optInt("top_filter", -1);

                qrCode = userDataJson.optString(JSON_QR_CODE);

                originalSerial = userDataJson.optString("original_serial");
            }

        }

        // user permissions
        final String permissions = profileJson.optString("permissions");

        // user roles
        final String roles = profileJson.optString("roles");

        // set the role tags for the user
        if (!TextUtils.isEmpty(roles)) {
            // optString turns a roles array into its text, which is parsed back here. Text that is
            // not an array throws before any preferences are written.
            JSONArray rolesArray = new JSONArray(roles);
            for (int i = 0; i < rolesArray.length(); i++) {
                PushServiceAdapter.getInstance()
                        .addRoleTag(rolesArray.getString(i));
            }
        }

        // save game role (if it was provided)
        final String gameRole = profileJson.optString("game_role");

        // save UA tags globally (prefixing them with 'ua_tag')
        JSONArray uaTags = userJson.optJSONArray("ua_tags");
        if (uaTags != null) {
            for (int i = 0; i < uaTags.length(); i++) {
                // Each tag gets a prefix, so "vip" is added as "ua_tag/vip".
                PushServiceAdapter.getInstance()
                        .addTag("ua_tag/" + uaTags.getString(i));
            }
        }

        // Update account
        EventbaseUser instance = EventbaseUser.getInstance();

        try {
            // A failure here is only logged, and saving goes on with the rest.
            instance.getEventbaseAccount().setUserId(userId);
        } catch (AccountException e) {
            Log.e(TAG, e.getMessage());
        }

        // clear analytics so it's not saved with a wrong userId
        Analytics.getInstance().clearInstance();

        // permissions before the update
        List<String> permsOld = Sync.getPermissions(context);

        // Nothing in this editor is saved until apply below, so the opt-out branch can still add
        // its key to the same batch.
        SharedPreferences.Editor editor = Sync.getSharedPrefs(context, pid).edit();
        editor.putString("Sync_token", token)
                .putLong("Sync_token_expires", tokenExpires)
                .putString("Sync_refresh_token", refreshToken)
                .putString("Sync_user_permissions", permissions)
                .putString("Sync_user_roles", roles)
                .putString("Sync_user_game_role", gameRole)
                .putBoolean("Sync_user_profile_exists", isProfileExists)
                .putBoolean("Sync_user_share_my_schedule_enabled",
                        isShareMyScheduleEnabled)
                .putInt("top_filter", topFilter)
                .putString("pref_qr_code", qrCode)
                .putString("Sync_user_data", extraData)
                .putString("Sync_original_serial", originalSerial);

        // with an external opt-in api the opt-out state is synced through the
        // attendee api instead of being stored locally
        if (Product.getInstance().getExternalOptInApi() == null) {
            // Without an external opt-in API, the profile's opt-out flag is kept locally.
            editor.putBoolean("Sync_user_attendee_list_opt_out", hasAttendeeListOptOut);

        } else {
            // Here the server value is compared with AttendeeApi's current state, and when they
            // differ the matching opt-in or opt-out call makes AttendeeApi follow the profile
            // value.
            boolean isHiddenFromAttendeeList = AttendeeApi.getInstance()
                    .hasAttendeeListOptOut();
            if (hasAttendeeListOptOut != isHiddenFromAttendeeList) {
                if (isHiddenFromAttendeeList) {
                    AttendeeApi.getInstance().optInAttendeeList(null);
                } else {
                    AttendeeApi.getInstance().optOutAttendeeList(Controller
                            .getContext(), null);
                }
            }
        }

        editor.apply();

        // The picture URLs go to the separate external preferences, not the pid-scoped ones.
        editor = Sync.getExtPreferences().getSharedPrefs().edit();
        editor
                .putString("external_user_picture_url", pictureUrl)
                .putString("external_user_picture_big_url", pictureBigUrl)
                .apply();

        // permission has changed so we delete the restricted modules
        List<String> permsNew = Sync.getPermissions(context);
        // permsOld was read before the writes above. Two nulls count as unchanged, a null on one
        // side counts as changed, and otherwise List.equals compares elements in order.
        boolean permissionsChanged = permsNew == null ? permsOld != null : !permsNew.equals(permsOld);
        // The restriction table is reset when permissions changed, or on every login when this
        // product flag is set.
        if (permissionsChanged || Product.getInstance().isGartner()) {
            DatabaseAccessRestrictionUpdater databaseAccessRestrictionUpdater = new DatabaseAccessRestrictionUpdater();
            databaseAccessRestrictionUpdater.resetTable(true);
        }

        // store the profile name
        if (!Util.isEmptyOrWhiteSpaces(fullName)) {
            Sync.getExtPreferences().getSharedPrefs().edit()
                    .putString("external_user_profile_name", fullName)
                    .apply();
        }

        // The HMAC key is replaced only when the header is present; otherwise the earlier key
        // stays.
        final String hmacKey = conn.getHeaderField("X-Session-Info");
        if (!TextUtils.isEmpty(hmacKey)) {
            NetworkUtil.saveEbApiHmacKey(hmacKey);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.XomoApiHttpRequest#onFinish(boolean)
     */
    @Override
    protected void onFinish(boolean success) {
        // Only failures are handled here. A 401 is reported as a failed login, with the failure
        // alert and errorCode 0, and any other failure goes to onNetworkError.
        if (!success) {
            if (getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                onFullyFinished(false);
            } else {
                onNetworkError();
            }
        }
    }

    /**
     * Callback
     * 
     * @param success <code>true</code> if success
     */
    protected void onFullyFinished(boolean success) {
        // errorCode 0 means no server error code, as the listener interface documents.
        onFullyFinished(success, null, 0);
    }

    /**
     * Fully finished the callback
     * 
     * @param success
     * @param toastMessage
     * @param errorCode
     */
    protected void onFullyFinished(final boolean success, final String toastMessage,
            final int errorCode) {
        // Dialogs and the listener need the UI thread, while onRead and onFinish run wherever the
        // request does.
        Util.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mLoginDialog != null) {
                    mLoginDialog.dismiss();
                }
                if (!mSilent) {
                    // An explicit message takes priority. The calls shown here pass null, so the
                    // text is the success string or the configured failure message.
                    String message = toastMessage;

                    if (message == null) {
                        if (success) {
                            message = mContext.getString(R.string.Login_successful);
                        } else {
                            message = SEMANTICS.loginDialogFailureDialogMessage();
                        }
                    }

                    // Success shows a short popup. Failure builds an AlertDialogFragment with an
                    // OK button and posts it on the bus under the tag "alert" for a subscriber to
                    // show.
                    if (success) {
                        AlertUtil.getPopupAlert()
                                .text(message)
                                .show();
                    } else {
                        Bundle arguments = new AlertDialogFragment.ArgsBuilder()
                                .setMessage(message)
                                .setPositiveText(R.string.ok)
                                .build();
                        AlertDialogFragment fragment = new AlertDialogFragment();
                        fragment.setArguments(arguments);
                        BusProvider.post(new DialogPostWrapper(fragment,
                                "alert"));
                    }
                }
                // The listener is called even for silent requests and must not be null here.
                mOnSyncLoginRequest.onFullyFinished(success, errorCode);
            }
        });
    }

    /**
     * Network error
     */
    protected void onNetworkError() {
        // Network errors dismiss the dialog but show no alert, even when the request is not
        // silent, and leave the message to the listener.
        Util.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mLoginDialog != null) {
                    mLoginDialog.dismiss();
                }
                mOnSyncLoginRequest.onNetworkError();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.HttpRequest#onConfigureConnection
     * (java.net.HttpURLConnection)
     */
    @Override
    protected void onConfigureConnection(HttpURLConnection conn) {
        // After the base setup, the user agent is set and the connection is pinned to the key
        // stored in the eb_endpoint_pin resource.
        super.onConfigureConnection(conn);
        setEventbaseUserAgent(conn);

        // ssl pinning
        String pinnedPublicKey = mContext.getString(R.string.eb_endpoint_pin);
        setupSslPinning(conn, pinnedPublicKey);
    }

    /**
     * Callback interface for external listeners
     */
    public interface OnSyncLoginRequest {
        /**
         * Successful login (or error).
         * 
         * @param success <code>true</code> if success
         * @param errorCode error code, or 0 if none
         */
        public void onFullyFinished(boolean success, int errorCode);

        /**
         * An error has occurred
         */
        public void onNetworkError();
    }
}
