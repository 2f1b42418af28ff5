package com.selbero.azimov.util.alert;

import android.widget.Toast;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.Util;

/**
 * Entry point for the short messages shown to the user.
 */
public class AlertUtil {

    /**
     * A popup message (a toast); it can be shown from any thread.
     */
    public static IAlertBuilder getPopupAlert() {
        return new PopupAlertBuilder();
    }

    private static class PopupAlertBuilder implements IAlertBuilder {
        private CharSequence mText = "";
        private Duration mDuration = Duration.SHORT;

        @Override
        public IAlertBuilder text(int resId) {
            mText = Controller.getContext().getText(resId);
            return this;
        }

        @Override
        public IAlertBuilder text(String text) {
            mText = text;
            return this;
        }

        @Override
        public IAlertBuilder duration(Duration duration) {
            mDuration = duration;
            return this;
        }

        @Override
        public void show() {
            final CharSequence text = mText;
            final int length = mDuration == Duration.LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Controller.getContext(), text, length).show();
                }
            });
        }
    }
}
