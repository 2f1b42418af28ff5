package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A request built step by step: with(context, url), then the body and listeners, then
 * startRequest() to queue it. Without a body it is sent as a GET.
 */
public class ApiRequest extends HttpRequest {

    protected final Context mContext;

    private final String mUrl;

    private HttpMethod mMethod = HttpMethod.POST;

    private String mPostString;

    private String mContentType;

    private OnStringListener mOnStringListener;

    private String mResponse;

    private final Map<String, String> mHeaders = new LinkedHashMap<>();

    private Map<String, Object> mValues;

    private boolean mRequestAsJSON;

    private File mFile;

    private boolean mCastArrayToObject;

    private OnJsonObjectListener mOnJsonObjectListener;

    private OnJsonArrayListener mOnJsonArrayListener;

    private String mVersionPrefKey;

    private String mLastSuccessfulTimestampPrefKey;

    /**
     * Hears the response as a JSON object, on the UI thread. On failure the object is the error
     * body when it is JSON, else null.
     */
    public interface OnJsonObjectListener {
        void onJsonObjectReady(boolean success, JSONObject json);
    }

    /**
     * Hears the response as a JSON array, on the UI thread. On failure the array is the error
     * body when it is a JSON array, else null.
     */
    public interface OnJsonArrayListener {
        void onJsonArrayReady(boolean success, JSONArray json);
    }

    protected ApiRequest(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    /**
     * @param context the context
     * @param url     the URL to call
     * @return a new request
     */
    public static ApiRequest with(Context context, String url) {
        return new ApiRequest(context, url);
    }

    /**
     * Send as a GET, with no body.
     */
    public ApiRequest asGet() {
        mMethod = HttpMethod.GET;
        return this;
    }

    /**
     * Send the JSON object as the body.
     */
    public ApiRequest withJSONObject(JSONObject jsonObject) {
        mPostString = jsonObject.toString();
        mContentType = "application/json; charset=UTF-8";
        return this;
    }

    /**
     * Send the string as the body, as it is (a form body, for example).
     */
    public ApiRequest withPostString(String postString) {
        mPostString = postString;
        return this;
    }

    /**
     * Send the values as the body: as multipart form parts, or as a JSON object after
     * withRequestAsJSON().
     */
    public ApiRequest withValues(Map<String, Object> values) {
        mValues = values;
        return this;
    }

    /**
     * Send the values as a JSON object.
     */
    public ApiRequest withRequestAsJSON() {
        mRequestAsJSON = true;
        mContentType = "application/json; charset=UTF-8";
        return this;
    }

    /**
     * Send the file's bytes as the body.
     */
    public ApiRequest withFile(File file) {
        mFile = file;
        return this;
    }

    /**
     * Send the body as a PNG image.
     */
    public ApiRequest withRequestAsPng() {
        mContentType = "image/png";
        return this;
    }

    /**
     * Send the header; a null value is left out.
     */
    public ApiRequest withHeader(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    /**
     * A response that is a JSON array reaches the object listener as its first object.
     */
    public ApiRequest withCastArrayToObject(boolean castArrayToObject) {
        mCastArrayToObject = castArrayToObject;
        return this;
    }

    public ApiRequest withJsonObjectListener(OnJsonObjectListener onJsonObjectListener) {
        mOnJsonObjectListener = onJsonObjectListener;
        return this;
    }

    public ApiRequest withJsonArrayListener(OnJsonArrayListener onJsonArrayListener) {
        mOnJsonArrayListener = onJsonArrayListener;
        return this;
    }

    /**
     * The listener gets the response body when the request ends.
     */
    public ApiRequest withStringListener(OnStringListener onStringListener) {
        mOnStringListener = onStringListener;
        return this;
    }

    /**
     * After a successful request the "version" of the JSON response is stored in Prefs under
     * this key.
     */
    public ApiRequest withVersionPrefKey(String versionPrefKey) {
        mVersionPrefKey = versionPrefKey;
        return this;
    }

    /**
     * After a successful request its time is stored in Prefs under this key (UTC ISO, as
     * DateUtil.DateBuilder writes it).
     */
    public ApiRequest withLastSuccessfulTimestampPrefKey(String lastSuccessfulTimestampPrefKey) {
        mLastSuccessfulTimestampPrefKey = lastSuccessfulTimestampPrefKey;
        return this;
    }

    /**
     * Queue the request.
     */
    public void startRequest() {
        HttpQueue.addTask(this);
    }

    @Override
    public String uri() {
        return mUrl;
    }

    @Override
    public String writeMethod() {
        return mMethod.name();
    }

    @Override
    protected Object onWrite() throws IOException {
        if (mMethod == HttpMethod.GET) {
            return null;
        }
        if (mFile != null) {
            return mFile;
        }
        if (mValues != null) {
            return mRequestAsJSON ? new JSONObject(mValues).toString() : mValues;
        }
        return mPostString;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        if (mContentType != null && mMethod != HttpMethod.GET) {
            connection.setRequestProperty(CONTENT_TYPE, mContentType);
        }
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            if (header.getValue() != null) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return false;
    }

    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        mResponse = readString(connection);
    }

    @Override
    protected void onFinish(boolean success) {
        if (success) {
            storeSyncState();
        }
        if (mOnStringListener != null) {
            String body = success ? mResponse : errorResponse();
            mOnStringListener.onStringReady(success, body == null ? "" : body, true);
        }
        if (mOnJsonObjectListener != null || mOnJsonArrayListener != null) {
            final Object json = parseJson(success ? mResponse : errorResponse());
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnJsonObjectListener != null) {
                        JSONObject object = null;
                        if (json instanceof JSONObject) {
                            object = (JSONObject) json;
                        } else if (json instanceof JSONArray && mCastArrayToObject) {
                            object = ((JSONArray) json).optJSONObject(0);
                        }
                        mOnJsonObjectListener.onJsonObjectReady(success && object != null, object);
                    }
                    if (mOnJsonArrayListener != null) {
                        JSONArray array = json instanceof JSONArray ? (JSONArray) json : null;
                        mOnJsonArrayListener.onJsonArrayReady(success && array != null, array);
                    }
                }
            });
        }
    }

    /**
     * Stores the response's version and the time of this success, under the keys asked for.
     */
    private void storeSyncState() {
        if (mVersionPrefKey != null) {
            Object json = parseJson(mResponse);
            if (json instanceof JSONObject && !((JSONObject) json).isNull("version")) {
                Prefs.getInstance().put(mVersionPrefKey, ((JSONObject) json).optString("version"));
            }
        }
        if (mLastSuccessfulTimestampPrefKey != null) {
            Prefs.getInstance().put(mLastSuccessfulTimestampPrefKey,
                    DateUtil.DateBuilder.withDate(new Date()).getUtcIsoString());
        }
    }

    /**
     * @return the JSON object or array the text holds, or null
     */
    private static Object parseJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            Object json = new JSONTokener(text).nextValue();
            return json instanceof JSONObject || json instanceof JSONArray ? json : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
