package com.selbero.azimov;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.selbero.azimov.controllers.ActionBarProgressControllerImpl;

import java.lang.ref.WeakReference;

/**
 * Base of the app's activities. Knows whether one of them is in the foreground and shows the
 * activity indicator in the action bar.
 */
public class AzimovBase_Activity extends AppCompatActivity {

    /** Number of the app's activities between onResume and onPause */
    private static volatile int sResumedCount = 0;

    /** The last activity that came to the foreground */
    private static WeakReference<AzimovBase_Activity> sForegroundActivity =
            new WeakReference<>(null);

    /** The indicator shown in the action bar, made when first needed */
    private ProgressBar mActionBarProgress;

    /**
     * Returns true while one of the app's activities is in the foreground.
     */
    public static boolean isForeground() {
        return sResumedCount > 0;
    }

    /**
     * Returns the activity in the foreground, or null when the app is in the background.
     */
    public static AzimovBase_Activity getForegroundActivity() {
        return isForeground() ? sForegroundActivity.get() : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sResumedCount++;
        sForegroundActivity = new WeakReference<>(this);
        setActionBarProgressVisible(ActionBarProgressControllerImpl.isInProgress());
    }

    @Override
    protected void onPause() {
        super.onPause();
        sResumedCount--;
    }

    /**
     * Shows or hides the activity indicator in the action bar.
     */
    public void setActionBarProgressVisible(boolean visible) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (mActionBarProgress == null) {
            if (!visible) {
                return;
            }
            mActionBarProgress = new ProgressBar(this);
            mActionBarProgress.setIndeterminate(true);
            actionBar.setCustomView(mActionBarProgress, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }
        actionBar.setDisplayShowCustomEnabled(visible);
    }
}
