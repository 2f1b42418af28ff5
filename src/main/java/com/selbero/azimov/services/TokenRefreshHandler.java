package com.selbero.azimov.services;

/**
 * Renews an expired token for a request, then calls the request's onTokenRefreshSuccess() or
 * onTokenRefreshFailed().
 */
public interface TokenRefreshHandler {
    void runOnRefresh(HttpRequest request);
}
