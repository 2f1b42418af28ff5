package com.selbero.azimov.util.alert;

/**
 * Builds and shows a short message to the user.
 */
public interface IAlertBuilder {

    /** How long the message stays */
    enum Duration {
        SHORT, LONG,
        /** Stays until it is dismissed or its action is tapped */
        INDEFINITE
    }

    IAlertBuilder text(int resId);

    IAlertBuilder text(String text);

    IAlertBuilder duration(Duration duration);

    /**
     * A button on the message: its label and what a tap does. Only actionable alerts show it.
     */
    IAlertBuilder setAction(int labelResId, android.view.View.OnClickListener listener);

    void show();
}
