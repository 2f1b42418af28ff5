package com.selbero.azimov.view.emptyview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

/**
 * What a list shows while it has nothing to show, in one of its states: 0, a message (picture,
 * title, text and a button, layout empty_view), or 1, loading (a spinner).
 */
public class EmptyView extends FrameLayout {

    /** The message state */
    public static final int STATE_MESSAGE = 0;
    /** The loading state */
    public static final int STATE_LOADING = 1;

    private final View[] mStateViews;

    private EmptyView(Context context) {
        super(context);
        View message = LayoutInflater.from(context).inflate(R.layout.empty_view, this, false);
        ProgressBar loading = new ProgressBar(context);
        addView(message);
        addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mStateViews = new View[]{message, loading};
        setState(STATE_LOADING);
    }

    /**
     * @return the view of the state
     */
    public View getStateView(int state) {
        return mStateViews[state];
    }

    /**
     * Shows the view of the state only.
     */
    public void setState(int state) {
        for (int i = 0; i < mStateViews.length; i++) {
            mStateViews[i].setVisibility(i == state ? VISIBLE : GONE);
        }
    }

    /**
     * Builds an EmptyView in the app's context.
     */
    public static class Builder {

        public EmptyView build() {
            return new EmptyView(Controller.getContext());
        }
    }
}
