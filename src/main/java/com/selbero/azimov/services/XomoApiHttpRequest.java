package com.selbero.azimov.services;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Base of the requests to the Xomo API, which takes JSON bodies. A multipart body
 * replaces the content type with its own.
 */
public abstract class XomoApiHttpRequest extends HttpRequest {

    public XomoApiHttpRequest() {
        super();
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        connection.setRequestProperty(CONTENT_TYPE, "application/json; charset=UTF-8");
        return false;
    }
}
