package com.selbero.azimov.util.alert;

/**
 * Builds and shows a short message to the user.
 */
public interface IAlertBuilder {

    /** How long the message stays */
    enum Duration {
        SHORT, LONG
    }

    IAlertBuilder text(int resId);

    IAlertBuilder text(String text);

    IAlertBuilder duration(Duration duration);

    void show();
}
