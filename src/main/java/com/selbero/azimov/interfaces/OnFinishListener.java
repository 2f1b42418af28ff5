package com.selbero.azimov.interfaces;

/**
 * Called when an operation ends: true on success, false on failure, null when there is no result
 * (for example, cancelled by the user).
 */
public interface OnFinishListener {
    void onFinish(Boolean success);
}
