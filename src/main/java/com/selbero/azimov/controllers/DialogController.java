package com.selbero.azimov.controllers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.DialogPostWrapper;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.lang.ref.WeakReference;

/**
 * Shows dialogs for code that has no activity at hand: the loading dialog, and the dialogs posted
 * on the bus as {@link DialogPostWrapper}. Each activity owns one and forwards onResume/onPause;
 * dialogs go to the activity that is resumed.
 */
public class DialogController {
    private static final String TAG = "DialogController";

    /** The activity of the controller that was resumed last, while it is resumed */
    private static WeakReference<FragmentActivity> sResumedActivity = new WeakReference<>(null);

    private final FragmentActivity mActivity;

    public DialogController(FragmentActivity activity) {
        mActivity = activity;
    }

    public void onResume() {
        sResumedActivity = new WeakReference<>(mActivity);
        BusProvider.register(this);
    }

    public void onPause() {
        BusProvider.unregister(this);
        if (sResumedActivity.get() == mActivity) {
            sResumedActivity = new WeakReference<>(null);
        }
    }

    /**
     * Shows a dialog posted on the bus in this controller's activity.
     */
    @Subscribe
    public void onDialogPosted(DialogPostWrapper wrapper) {
        if (mActivity.isFinishing() || wrapper.getDialogFragment() == null) {
            return;
        }
        try {
            wrapper.getDialogFragment().show(mActivity.getSupportFragmentManager(), wrapper.getTag());
        } catch (IllegalStateException e) {
            Log.e(TAG, "onDialogPosted", e);
        }
    }

    /**
     * Shows a "Loading..." dialog in the resumed activity.
     *
     * @return the dialog, to be dismissed by the caller, or null when no activity is resumed
     */
    public static DialogFragment showLoadingDialog() {
        return showLoadingDialog(new LoadingDialogFragment());
    }

    /**
     * Shows a loading dialog with the message in the resumed activity.
     *
     * @param titleRes the title, or 0 for none
     * @return the dialog, to be dismissed by the caller, or null when no activity is resumed
     */
    public static DialogFragment showLoadingDialog(String message, int titleRes) {
        return showLoadingDialog((LoadingDialogFragment) getLoadingDialogFragment(message, titleRes));
    }

    private static DialogFragment showLoadingDialog(final LoadingDialogFragment dialog) {
        final FragmentActivity activity = sResumedActivity.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = activity.getSupportFragmentManager();
                if (!dialog.mDismissedBeforeShown && !fm.isStateSaved()) {
                    dialog.show(fm, "loading");
                }
            }
        });
        return dialog;
    }

    /**
     * A loading dialog not shown yet: the caller shows it.
     *
     * @param message  the text, e.g. "Loading..."
     * @param titleRes the title, or 0 for none
     */
    public static DialogFragment getLoadingDialogFragment(String message, int titleRes) {
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(LoadingDialogFragment.ARG_MESSAGE, message);
        args.putInt(LoadingDialogFragment.ARG_TITLE, titleRes);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * An indeterminate progress dialog. Dismissing it before it was shown keeps it from showing.
     */
    public static class LoadingDialogFragment extends DialogFragment {
        private static final String ARG_MESSAGE = "message";
        private static final String ARG_TITLE = "title";

        private boolean mDismissedBeforeShown;

        @Override
        public void dismiss() {
            if (getFragmentManager() == null) {
                mDismissedBeforeShown = true;
            } else {
                super.dismiss();
            }
        }

        @Override
        public void dismissAllowingStateLoss() {
            if (getFragmentManager() == null) {
                mDismissedBeforeShown = true;
            } else {
                super.dismissAllowingStateLoss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            Bundle args = getArguments();
            String message = args == null ? null : args.getString(ARG_MESSAGE);
            dialog.setMessage(message != null ? message : getString(R.string.loading));
            if (args != null && args.getInt(ARG_TITLE) != 0) {
                dialog.setTitle(args.getInt(ARG_TITLE));
            }
            return dialog;
        }
    }
}
