package com.selbero.azimov.model;

import com.selbero.azimov.Controller;
import com.selbero.azimov.exceptions.AccountException;
import com.selbero.azimov.services.Sync;

/**
 * The user signed in to the backend's API.
 */
public class EventbaseUser {

    private static EventbaseUser sInstance;

    private final EventbaseAccount mEventbaseAccount = new EventbaseAccount();

    public static synchronized EventbaseUser getInstance() {
        if (sInstance == null) {
            sInstance = new EventbaseUser();
        }
        return sInstance;
    }

    public EventbaseAccount getEventbaseAccount() {
        return mEventbaseAccount;
    }

    /**
     * The account of the user, kept with the session of the current pid.
     */
    public static class EventbaseAccount {

        /**
         * @param userId the id the API gave the user; must be positive
         * @throws AccountException if the id is not positive
         */
        public void setUserId(long userId) throws AccountException {
            if (userId <= 0) {
                throw new AccountException("Invalid user id: " + userId);
            }
            Sync.getSharedPrefs(Controller.getContext(), Model.getPid()).edit()
                    .putLong("Sync_user_id", userId)
                    .apply();
        }
    }
}
