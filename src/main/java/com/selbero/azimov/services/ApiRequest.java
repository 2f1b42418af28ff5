package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.interfaces.OnStringListener;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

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
     * The listener gets the response body when the request ends.
     */
    public ApiRequest withStringListener(OnStringListener onStringListener) {
        mOnStringListener = onStringListener;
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
        return mMethod == HttpMethod.GET ? null : mPostString;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection node) throws IOException {
        super.onSendHeaders(node);
        if (mContentType != null && mMethod != HttpMethod.GET) {
            node.setRequestProperty(CONTENT_TYPE, mContentType);
        }
        return false;
    }

    @Override
    protected void onRead(HttpURLConnection node) throws IOException {
        mResponse = readString(node);
    }

    @Override
    protected void onFinish(boolean success) {
        if (mOnStringListener != null) {
            String body = success ? mResponse : errorResponse();
            mOnStringListener.onStringReady(success, body == null ? "" : body, true);
        }
    }
}
