package com.selbero.azimov.services;

import android.content.Context;

/**
 * The login request of products whose favourites and notes follow the user: the usual
 * SyncLoginRequest, and after a successful login the favourites sync and the notes sync run, so
 * what the user set on another device shows here. A product picks it with the setting
 * CONFIG_favorite_sync_login_class.
 */
public class FavoriteSyncLoginRequest {

    private FavoriteSyncLoginRequest() {
    }

    /**
     * Enqueues the login (as SyncLoginRequest.createRequest), syncing after a success.
     */
    public static void createRequest(final Context context,
            final SyncLoginRequest.OnSyncLoginRequest syncLoginRequest,
            String username, String password, Boolean silent) {
        SyncLoginRequest.createRequest(context, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean success, int errorCode) {
                if (success) {
                    FavoriteSyncApi.getInstance().syncFavorites(null);
                    NoteSyncApi.getInstance().syncNotes(context, null);
                }
                syncLoginRequest.onFullyFinished(success, errorCode);
            }

            @Override
            public void onNetworkError() {
                syncLoginRequest.onNetworkError();
            }
        }, username, password, silent);
    }
}
