package com.selbero.azimov.interfaces;

/**
 * Called when a sync request ends.
 */
public interface OnSyncFinishListener {
    /**
     * @param success true if the request succeeded
     * @param code    the HTTP response code of a failed request, or 0
     */
    void onFinish(boolean success, int code);
}
