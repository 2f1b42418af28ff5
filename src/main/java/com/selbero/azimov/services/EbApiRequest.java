package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.message.EbApiEndpoint;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A request to the backend's own API (EbApiEndpoint): pins its SSL key, and sends the session token for endpoints
 * that need one.
 */
public class EbApiRequest extends ApiRequest {

    private final boolean mNeedsAuthToken;

    protected EbApiRequest(Context context, String url, boolean needsAuthToken) {
        super(context, url);
        mNeedsAuthToken = needsAuthToken;
    }

    /**
     * @param endpoint the API endpoint to call
     * @return a new request to the endpoint's URL
     */
    public static ApiRequest with(EbApiEndpoint endpoint) {
        return new EbApiRequest(Controller.getContext(), endpoint.getUrl(),
                endpoint.needsAuthToken());
    }

    /**
     * @param context the context
     * @param url     a URL of the API (for example one the API returned)
     * @return a new request to the URL, sent without the token
     */
    public static ApiRequest with(Context context, String url) {
        return new EbApiRequest(context, url, false);
    }

    @Override
    protected void onConfigureConnection(HttpURLConnection connection) {
        super.onConfigureConnection(connection);
        setupSslPinning(connection, mContext.getString(R.string.eb_endpoint_pin));
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        if (mNeedsAuthToken) {
            String token = Sync.getToken(mPid);
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty(Sync.HEADER_TOKEN, token);
            }
        }
        return false;
    }
}
