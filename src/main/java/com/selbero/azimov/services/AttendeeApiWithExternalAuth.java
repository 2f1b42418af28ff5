package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;

/**
 * AttendeeApi whose login form checks the credentials with an outside service first. The outside
 * account then logs in to the guide's API as "&lt;sso prefix&gt;:&lt;userRef&gt;" with its
 * userKey; the credentials the attendee typed are the ones kept for the next automatic login.
 */
public abstract class AttendeeApiWithExternalAuth extends AttendeeApiWithUsernamePassword {

    /**
     * Hears the result of the outside login: the outside account's reference and key on success,
     * nulls otherwise.
     */
    public interface OnLoginWithExternalAuthFinishListener {
        void onFinish(boolean success, String userRef, String userKey);
    }

    /**
     * Logs in to the outside service.
     */
    protected abstract void doLoginWithExternalAuth(Context context, String user, String password,
            OnLoginWithExternalAuthFinishListener onFinishListener);

    /**
     * @return the prefix that names the outside service to the guide's API
     */
    protected abstract String getSsoPrefix();

    @Override
    protected void doLogin(final Context context, final String username, final String password,
            final OnFinishListener onFinishListener) {
        doLoginWithExternalAuth(context, username, password,
                new OnLoginWithExternalAuthFinishListener() {
                    @Override
                    public void onFinish(boolean success, String userRef, String userKey) {
                        if (!success) {
                            onFinishListener.onFinish(false);
                            return;
                        }
                        AttendeeApiWithExternalAuth.super.doLogin(context,
                                getSsoPrefix() + ":" + userRef, userKey, new OnFinishListener() {
                                    @Override
                                    public void onFinish(Boolean loggedIn) {
                                        if (loggedIn != null && loggedIn) {
                                            // keep what the attendee typed, not the SSO pair
                                            Preference prefs = Sync.getExtPreferences();
                                            prefs.put("Sync_username", username);
                                            prefs.put("Sync_password", password);
                                        }
                                        onFinishListener.onFinish(loggedIn);
                                    }
                                });
                    }
                });
    }
}
