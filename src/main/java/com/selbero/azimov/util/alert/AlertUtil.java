/*
 * Shows short messages to the user through two builders that share one set of fields. The popup
 * builder stores the text and duration and shows a toast. The actionable builder extends it, adds
 * an optional action button and shows a snackbar on the given view's screen. If no snackbar can be
 * made, it falls back to the popup's toast. Both post their work with Util.runOnUiThread, so
 * show() can be called from any thread.
 */
package com.selbero.azimov.util.alert;

import android.support.design.widget.Snackbar;
import android.view.View;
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

    /**
     * A message shown on the screen of the view (a snackbar), which can carry an action button; it
     * can be shown from any thread. Without a screen to show it on, it is a popup.
     */
    public static IAlertBuilder getActionableAlert(View view) {
        return new ActionableAlertBuilder(view);
    }

    /**
     * Inherits the text and duration fields and the popup's show(), which serves as its fallback.
     */
    private static class ActionableAlertBuilder extends PopupAlertBuilder {
        private final View mView;
        /**
         * Stays 0 until setAction is called, and is only used when a listener was given with it.
         */
        private int mActionResId;
        private View.OnClickListener mActionListener;

        ActionableAlertBuilder(View view) {
            mView = view;
        }

        @Override
        public IAlertBuilder setAction(int labelResId, View.OnClickListener listener) {
            mActionResId = labelResId;
            mActionListener = listener;
            return this;
        }

        @Override
        public void show() {
            // The fields are read when the runnable runs, not when show() is called, so builder
            // calls made in between still take effect.
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // INDEFINITE and LONG map to the matching snackbar lengths, and SHORT or any
                    // other value maps to LENGTH_SHORT.
                    final int length = mDuration == Duration.INDEFINITE ? Snackbar.LENGTH_INDEFINITE
                            : mDuration == Duration.LONG ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT;
                    final Snackbar snackbar;
                    try {
                        snackbar = Snackbar.make(mView, mText, length);
                    } catch (IllegalArgumentException e) {
                        ActionableAlertBuilder.super.show();
                        return;
                    }
                    // With no listener no button is added, even when a label was set.
                    if (mActionListener != null) {
                        snackbar.setAction(mActionResId, mActionListener);
                    }
                    snackbar.show();
                }
            });
        }
    }

    private static class PopupAlertBuilder implements IAlertBuilder {
        CharSequence mText = "";
        Duration mDuration = Duration.SHORT;

        @Override
        public IAlertBuilder text(int resId) {
            // The resource is resolved right away with the application's context, not when the
            // message is shown.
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
        public IAlertBuilder setAction(int labelResId, View.OnClickListener listener) {
            // A toast has no buttons, so the action is ignored; returning this keeps call chains
            // working.
            return this;
        }

        @Override
        public void show() {
            // Captured before posting, so later calls on the builder do not change a toast that is
            // already queued.
            final CharSequence text = mText;
            // A toast has only two lengths, so both SHORT and INDEFINITE give LENGTH_SHORT.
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
