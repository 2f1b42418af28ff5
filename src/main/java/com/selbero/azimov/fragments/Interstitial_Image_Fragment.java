/*
 * Shows a themed interstitial picture with a skip label and calls the inherited redirect either
 * when the label is tapped or when a timeout ends. onViewCreated logs an impression, styles the
 * label from the theme, and hides the label if the navigation item says so. It then sets the
 * picture from the navigation item's image URI and starts the timer. The timer waits the
 * navigation item's duration in seconds and then posts the redirect to the UI thread.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.Util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Interstitial_Image_Fragment extends Interstitial_Fragment {
    /**
     * Used when the navigation item's duration is zero or negative.
     */
    private static final int DEFAULT_SECONDS_TIMEOUT = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_interstital_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        runAnalytics();
        TextView tvSkip = (TextView) view.findViewById(R.id.tv_skip);
        tvSkip.setBackgroundColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_bgColor));
        tvSkip.setText(Theme.getThemeString("interstitial_skip_text"));
        tvSkip.setTextSize(Theme.getDimensionSp("interstitial_skip_textSize", R.dimen.interstitial_skip_textSize));
        tvSkip.setTypeface(null, Theme.getDimensionIntRes("interstitial_skip_textStyle", R.integer.interstitial_skip_textStyle));
        tvSkip.setTextColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_textColor));
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirect();
            }
        });

        if (getNav().isSkipButtonHidden()) {
            tvSkip.setVisibility(View.GONE);
        }

        ImageView ivPicture = (ImageView) view.findViewById(R.id.iv_picture);
        // The picture is set only when mNav is non-null; otherwise the image view keeps whatever
        // its layout gives it.
        if (mNav != null) {
            Drawable picture = Theme.getDrawable(mNav.getInterstitialImageUri(), true);
            ivPicture.setImageDrawable(picture);
        }

        initTimeOut();
    }

    @Override
    protected boolean hasTheme() {
        return false;
    }

    private void runAnalytics() {
        Analytics.getInstance().trackEvent(
                "Advertising/Interstitials",
                "Impression", "");
    }

    private void initTimeOut() {
        int duration = getNav().getInterstitialDuration();
        // For example, a duration of 0 or -1 becomes a 3 second wait.
        if (duration <= 0) {
            duration = DEFAULT_SECONDS_TIMEOUT;
        }

        // A one-thread scheduler is used only for the delay; the redirect itself is posted to the
        // UI thread. Shut down at once, it still runs the delayed task, then its thread ends.
        ScheduledExecutorService worker =
                new ScheduledThreadPoolExecutor(1);
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A timer that fires after the fragment is no longer visible or is being
                        // removed does nothing, so redirect is skipped in that case.
                        if (isVisible() && !isRemoving()) {
                            redirect();
                        }
                    }
                });
            }
        }, duration, TimeUnit.SECONDS);
        worker.shutdown();
    }
}
