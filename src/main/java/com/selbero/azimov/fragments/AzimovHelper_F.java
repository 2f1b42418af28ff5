package com.selbero.azimov.fragments;

import android.app.Activity;
import android.os.Handler;

import com.selbero.azimov.AzimovBase_Activity;

/**
 * What the app's fragments share: the activity indicator and bus registration hooks.
 */
public class AzimovHelper_F {

    /**
     * The members each of the app's fragments offers.
     */
    public interface helper {

        /** Shows the activity indicator for one piece of work. */
        void showActivityIndicator();

        /** Shows the activity indicator for the given number of pieces of work. */
        void showActivityIndicators(int numActivities);

        /** Hides the activity indicator started last. */
        void hideActivityIndicator();

        /** Hides the activity indicators. */
        void hideActivityIndicators();

        /** Shows the progress of a download, length of total done. */
        void setSupportProgress(long length, long total);

        /** True to register on the bus in onActivityCreated and unregister in onDestroyView. */
        boolean registerBusProviderOnCreateOnDestroy();

        /** True to register on the bus in onResume and unregister in onPause. */
        boolean registerBusProviderOnResumeOnPause();
    }

    /**
     * Shows the indicator in the activity's action bar while length is below total, and hides
     * it once the work is done. Runs through the handler, so it may be called from any thread.
     */
    public static void setSupportProgress(final Activity activity, Handler handler,
                                          final long length, final long total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof AzimovBase_Activity) {
                    ((AzimovBase_Activity) activity).setActionBarProgressVisible(length < total);
                }
            }
        });
    }
}
