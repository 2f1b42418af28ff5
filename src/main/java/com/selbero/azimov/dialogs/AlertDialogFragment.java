package com.selbero.azimov.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A plain alert (message and a button that closes it) as a dialog fragment, so it survives
 * rotation and can be posted to whichever activity is in front. Its arguments come from
 * {@link ArgsBuilder}.
 */
public class AlertDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_TEXT = "positive_text";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARG_MESSAGE));
        int positiveText = args.getInt(ARG_POSITIVE_TEXT, 0);
        if (positiveText != 0) {
            builder.setPositiveButton(positiveText, null);
        }
        return builder.create();
    }

    /**
     * Builds the arguments of an {@link AlertDialogFragment}.
     */
    public static class ArgsBuilder {
        private final Bundle mArgs = new Bundle();

        public ArgsBuilder setMessage(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            return this;
        }

        /**
         * @param textRes the text of the button that closes the alert
         */
        public ArgsBuilder setPositiveText(int textRes) {
            mArgs.putInt(ARG_POSITIVE_TEXT, textRes);
            return this;
        }

        public Bundle build() {
            return mArgs;
        }
    }
}
