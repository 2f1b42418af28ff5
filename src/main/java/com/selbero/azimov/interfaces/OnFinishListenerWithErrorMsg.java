package com.selbero.azimov.interfaces;

/**
 * Called when an operation ends: its result, and the error text to show when it failed (null
 * otherwise).
 */
public interface OnFinishListenerWithErrorMsg {
    void onFinish(Boolean success, String errorMsg);
}
