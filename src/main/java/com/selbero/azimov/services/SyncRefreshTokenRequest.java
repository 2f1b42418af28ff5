/*
 * Renews the stored session by posting the saved refresh token and current token to the
 * authenticate endpoint, then saving the reply through SyncLoginRequest.saveProfile. run calls
 * createRequest by reflection on the class from CONFIG.favoriteSyncRefreshtokenClass(), and queues
 * this class directly if the lookup or the call throws. Each result goes to the optional
 * OnSyncFinishListener with a code: 0 after onRead, and the HTTP response code on a failure seen
 * by onFinish. No dialogs or alerts are shown.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A <code>XomoApiHttpRequestWithToken</code> implementation to be used with the Sync
 * APIs
 */
public class SyncRefreshTokenRequest extends XomoApiHttpRequestWithToken {

    // logs
    protected static final String TAG = SyncRefreshTokenRequest.class.getName();

    /**
     * May be null, in which case results are dropped.
     */
    private OnSyncFinishListener mOnFinishListener;

    /**
     * Runs the refresh token request
     */
    public static void run(Context context, OnSyncFinishListener onFinishListener) {
        try {
            // has a reflected version available?
            Class<?> clazz = CONFIG.favoriteSyncRefreshtokenClass();
            // getDeclaredMethod finds only methods declared on the configured class itself. Any
            // exception, including one thrown inside the reflected createRequest, ends in the
            // fallback below.
            Method method = clazz.getDeclaredMethod("createRequest",
                    Context.class, OnSyncFinishListener.class);
            method.invoke(null, context, onFinishListener);
        } catch (Exception e) {
            Log.e(TAG, "run", e);
            // create the request
            createRequest(context, onFinishListener);
        }
    }

    private static void createRequest(Context context, OnSyncFinishListener onFinishListener) {
        HttpQueue.addTask(new SyncRefreshTokenRequest(context, onFinishListener));
    }

    /**
     * Constructor
     * 
     * @param context
     * @param onFinishListener
     */
    public SyncRefreshTokenRequest(Context context, OnSyncFinishListener onFinishListener) {
        super(context);
        mOnFinishListener = onFinishListener;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.XomoApiHttpRequest#uri()
     */
    @Override
    public String uri() {
        return EbApiEndpoint.live_authenticate.getUrl();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.XomoApiHttpRequest#onWrite()
     */
    @Override
    protected Object onWrite() throws IOException {
        // Both tokens are read from stored preferences for mPid, and the map itself is returned as
        // the body.
        Map<String, Object> values = new HashMap<String, Object>(2);
        values.put("refresh", Sync.getRefreshToken(mContext, mPid));
        values.put("token", Sync.getToken(mPid));

        // send ua_id for push notifications
        PushServiceAdapter pushService = PushServiceAdapter.getInstance();
        if (pushService instanceof UrbanAirship) {
            final String apid = pushService.getDevicePushId();

            if (!TextUtils.isEmpty(apid)) {
                values.put("ua_id", apid);
            }
        }

        return values;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.XomoApiHttpRequest#onRead(java.net.HttpURLConnection
     * )
     */
    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        String errorResponse = errorResponse();
        if (TextUtils.isEmpty(errorResponse)) {
            String jsonString = readString(connection);

            try {
                JSONObject profileJson = new JSONObject(jsonString);
                // saveProfile replaces the token, expiry and refresh token and runs all of its
                // profile side effects, as a login does.
                SyncLoginRequest.saveProfile(mContext, profileJson, mPid, connection);
                onFullyFinished(true, 0);
            } catch (JSONException e) {
                Log.e(TAG, "onRead", e);
                // A missing required field or unparsable JSON reports failure with code 0, just
                // like an error body.
                onFullyFinished(false, 0);
            }
        } else {
            try {
                String errorMsg = new JSONObject(errorResponse).getString("message");
                Log.i(TAG, "failed=" + errorMsg);
            } catch (JSONException e) {
                Log.i(TAG, "failed=" + errorResponse);
            }

            onFullyFinished(false, 0);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.HttpRequest#onFinish(boolean)
     */
    @Override
    protected void onFinish(boolean success) {
        if (!success) {
            // The HTTP code is passed on, for example 401 for HTTP_UNAUTHORIZED, unlike the 0 sent
            // from onRead.
            onFullyFinished(false, getResponseCode());
        }
    }

    /**
     * Trigger the listener
     * 
     * @param success
     * @param resultCode
     */
    protected void onFullyFinished(boolean success, int resultCode) {
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish(success, resultCode);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selbero.azimov.services.HttpRequest#onConfigureConnection
     * (java.net.HttpURLConnection)
     */
    @Override
    protected void onConfigureConnection(HttpURLConnection connection) {
        // Sets up the connection the same way SyncLoginRequest does, with the same user agent and
        // the same pinned key.
        super.onConfigureConnection(connection);
        setEventbaseUserAgent(connection);

        // ssl pinning
        String pinnedPublicKey = mContext.getString(R.string.eb_endpoint_pin);
        setupSslPinning(connection, pinnedPublicKey);
    }

}
