package com.selbero.azimov.services;

import com.selbero.azimov.interfaces.OnStringListener;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * GETs a URL and hands its body to the listener, on the queue's thread. A failed request gives
 * success=false with the server's error body ("" when there is none).
 */
public class StringDownloader extends HttpRequest {

    private final String mUrl;

    private final OnStringListener mOnStringListener;

    private String mResponse;

    public StringDownloader(String url, OnStringListener onStringListener) {
        mUrl = url;
        mOnStringListener = onStringListener;
    }

    @Override
    public String uri() {
        return mUrl;
    }

    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        mResponse = readString(connection);
    }

    @Override
    protected void onFinish(boolean success) {
        String body = success ? mResponse : errorResponse();
        mOnStringListener.onStringReady(success, body == null ? "" : body, true);
    }
}
