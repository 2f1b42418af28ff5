package com.selbero.azimov.services;

import com.selbero.azimov.Settings;

/**
 * The account help the login form offers, from the settings: the password recovery page, the
 * support e-mail address, the sign-up page and the passwordless (magic link) login.
 */
public class AccountHelpConfiguration {

    public boolean isPasswordRecoveryEnabled() {
        return Settings.getBoolean("CONFIG_password_recovery_enabled", false);
    }

    /**
     * @return the password recovery page of the pid ("{:pid:}" in the setting is replaced)
     */
    public String getPasswordRecoveryUrl(String pid) {
        return Settings.getString("CONFIG_favorite_sync_forgot_password", "").replace("{:pid:}", pid);
    }

    public boolean isSupportEmailEnabled() {
        return Settings.getBoolean("CONFIG_support_email_enabled", false);
    }

    public String getSupportEmailAddress() {
        return Settings.getString("CONFIG_support_email", "");
    }

    public boolean isSignupUrlEnabled() {
        return Settings.getBoolean("CONFIG_signup_url_enabled", false);
    }

    public String getSignupUrl() {
        return Settings.getString("CONFIG_signup_url", "");
    }

    public boolean isPasswordlessLoginEnabled() {
        return Settings.getBoolean("CONFIG_passwordless_login_enabled", false);
    }
}
