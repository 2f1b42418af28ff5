package com.selbero.azimov.interfaces;

/**
 * Receives the text of a finished request.
 */
public interface OnStringListener {
    /**
     * @param success     true if the request succeeded
     * @param response    the response body; on failure the server's error body, or "" if none
     * @param onNewThread true when called from a worker thread, not the UI thread
     */
    void onStringReady(boolean success, String response, boolean onNewThread);
}
