package com.pritelor.core;

import com.selbero.azimov.util.alert.AlertUtil;

/**
 * An error to report to the user, e.g. a map that could not be downloaded.
 */
public class AppError {

    private final String mMessage;

    public AppError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Shows the error's message in a popup alert.
     */
    public static void showError(AppError error) {
        AlertUtil.getPopupAlert()
                .text(error.getMessage())
                .show();
    }
}
