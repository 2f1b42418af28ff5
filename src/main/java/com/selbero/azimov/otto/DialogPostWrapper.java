package com.selbero.azimov.otto;

import android.support.v4.app.DialogFragment;

/**
 * Bus event: a dialog to show, with its fragment tag, posted by code that has no activity.
 */
public class DialogPostWrapper {

    private final DialogFragment mDialogFragment;
    private final String mTag;

    public DialogPostWrapper(DialogFragment dialogFragment, String tag) {
        mDialogFragment = dialogFragment;
        mTag = tag;
    }

    public DialogFragment getDialogFragment() {
        return mDialogFragment;
    }

    public String getTag() {
        return mTag;
    }
}
