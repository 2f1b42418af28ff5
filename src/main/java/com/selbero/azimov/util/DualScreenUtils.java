package com.selbero.azimov.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.selbero.azimov.DualPanelActivity;

/**
 * Moving between the screens of the main screen's panes.
 */
public class DualScreenUtils {

    /**
     * Leaves the current screen: back to the screen it was opened from; with nothing behind it,
     * to the main screen, or out of another activity.
     */
    public static void goToPreviousScreen(Activity activity) {
        if (activity instanceof FragmentActivity) {
            final FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                return;
            }
        }
        if (activity instanceof DualPanelActivity) {
            ((DualPanelActivity) activity).closeScreens();
        } else {
            activity.finish();
        }
    }
}
