package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A Xomo API request that sends the session token of its pid, when there is one.
 */
public abstract class XomoApiHttpRequestWithToken extends XomoApiHttpRequest {

    protected Context mContext;

    public XomoApiHttpRequestWithToken(Context context) {
        super();
        mContext = context;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        String token = Sync.getToken(mPid);
        if (!TextUtils.isEmpty(token)) {
            connection.setRequestProperty(Sync.HEADER_TOKEN, token);
        }
        return false;
    }
}
