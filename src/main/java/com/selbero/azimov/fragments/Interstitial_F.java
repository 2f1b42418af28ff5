/*
 * Shows one interstitial image that stays hidden until an image has actually been set, falling
 * back from a remote image to a bundled one and finally to skipping. onViewCreated finds and hides
 * the layout, initDataset may add a configured skip button to it, and each onResume runs
 * displayInterstitial. displayInterstitial tries a width-optimized remote URL and falls back to
 * loadLocalInterstitial when there is no URL or the download fails; that method builds a drawable
 * on a background task. The skip button, and a local load that yields nothing, both go to the
 * OnSkipListener. Tapping the image opens the configured video or link and reports a game action.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.INFO;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovTextView;

/**
 * Used to display interstitial.
 *
 */
public class Interstitial_F extends Azimov_F {

    /**
     * Tag to associate with class.
     */
    private static final String TAG =
            "com.selbero.azimov.fragments.Interstitial_F";
    /**
     * Set through setOnSkipListener or, in onAttach, taken from a host that implements
     * OnSkipListener. It is called by the skip button and when no local image could be loaded.
     */
    private OnSkipListener mOnSkipListener;
    private RelativeLayout mInterstitialLayout;
    private ImageView mIvInterstitial;
    private Bitmap mBitmap;

    /**
     * Sets skip button listener
     * @param listener listener notified when the interstitial is skipped
     */
    public void setOnSkipListener(OnSkipListener listener) {
        mOnSkipListener = listener;
    }

    public interface OnSkipListener {
        void onSkip();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            if (context instanceof OnSkipListener) {
                // Runs on each attach, so a host that implements the interface replaces any
                // listener set earlier through setOnSkipListener.
                mOnSkipListener = (OnSkipListener) context;
            }

        } catch (Exception e) {
            Log.e(TAG, "onAttach", e);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_interstitial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mInterstitialLayout is the interstitial_layout child, not the inflated root. The skip
        // button is added to it, and its visibility shows or hides the whole interstitial.
        mInterstitialLayout = (RelativeLayout) view.findViewById(R.id.interstitial_layout);
        // Looked up inside the interstitial layout rather than the root, so it must be a
        // descendant of interstitial_layout.
        mIvInterstitial = (ImageView) mInterstitialLayout.findViewById(R.id.interstitial_image);

        // hide layout until image is loaded
        mInterstitialLayout.setVisibility(View.GONE);

    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        initGA();

        // Built in code so config can leave it out entirely. It is added to mInterstitialLayout,
        // so onViewCreated must already have set mInterstitialLayout.
        if (CONFIG.interstitialSkipButtonEnabled()) {
            TextView skipView = new AzimovTextView(getApplicationContext());
            skipView.setBackgroundColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_bgColor));
            skipView.setText(Theme.getThemeString("interstitial_skip_text"));
            skipView.setTextSize(Theme.getDimensionSp("interstitial_skip_textSize", R.dimen.interstitial_skip_textSize));
            skipView.setTypeface(null, Theme.getDimensionIntRes("interstitial_skip_textStyle", R.integer.interstitial_skip_textStyle));
            skipView.setTextColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_textColor));

            // Vertical padding and margin are 10dp; horizontal ones are 14dp.
            int verticalPadding = Util.dpToPixel(10);
            int horizontalPadding = Util.dpToPixel(14);
            skipView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // The first rule is fixed to the right edge. The second is a RelativeLayout verb read
            // from a theme integer, so the theme chooses the other alignment.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(Theme.getDimensionIntRes("interstitial_skip_textAlign", R.integer.interstitial_skip_textAlign));

            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called directly here, so one must be set before the button
                    // can be tapped.
                    mOnSkipListener.onSkip();
                }
            });

            mInterstitialLayout.addView(skipView, params);
        }
    }

    /**
     * Called on every onResume, so the load runs again and the click listener is replaced each
     * time. The layout becomes visible only once a remote or local image has been set.
     */
    private void displayInterstitial()  {
        String url = getInterstitialBitmapUrl();

        if (TextUtils.isEmpty(url)) {
            loadLocalInterstitial();

        } else {
            ImageUtil.PopulateImageView.with(mIvInterstitial, url)
                    .onImagePopulatedListener(new OnFinishListener() {

                        @Override
                        public void onFinish(Boolean success) {
                            // The callback passes a Boolean, and null counts as a failure just
                            // like false.
                            if (success != null && success) {
                                Analytics.getInstance()
                                        .trackEvent(
                                                "Advertising/Interstitials",
                                                "Impression", "");
                                mInterstitialLayout.setVisibility(View.VISIBLE);
                            } else {
                                loadLocalInterstitial();
                            }
                        }
                    })
                    .run();
        }

        mIvInterstitial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A video link takes priority over the picture link. The click is tracked even
                // when both are empty, but the browser and the game action run only when a link
                // exists.
                String link = INFO.interstitialPictureVideo();
                if (TextUtils.isEmpty(link)) {
                    link = INFO.interstitialPictureLink();
                }

                Analytics.getInstance().trackEvent(
                        "Advertising/Interstitials",
                        "Click Through", link);

                if (!TextUtils.isEmpty(link)) {
                    Util.browser_intent(getActivity(), link);
                    GameApi.getInstance().triggerAction(GameActionType.INTERSTITIAL_CLICK);
                }
            }
        });
    }

    /**
     * Returns null when the activity is gone or finishing, and displayInterstitial treats that as
     * an empty URL and loads the local image. A non-empty URL is rewritten for the current screen
     * width.
     */
    private String getInterstitialBitmapUrl() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        int screenWidth = ImageUtil.getScreenWidth(activity);
        String url = INFO.interstitialPictureUrl();
        if (!TextUtils.isEmpty(url)) {
            url = ImageUtil.getOptimizedBitmapUrl(url, screenWidth);
        }

        return url;
    }

    private void loadLocalInterstitial() {
        // The view reports 0 before it has been laid out, for example on the first resume. In that
        // case the full screen size is used instead.
        int screenWidth = mIvInterstitial.getWidth();
        int screenHeight = mIvInterstitial.getHeight();

        if (screenWidth == 0 || screenHeight == 0) {
            screenWidth = ImageUtil.getScreenWidth(Controller.getContext());
            screenHeight = ImageUtil.getScreenHeight(Controller.getContext());
        }

        ImageUtil.Size size = new ImageUtil.Size(screenWidth, screenHeight);

        new AsyncTask<ImageUtil.Size, Void, Drawable>() {

            @Override
            protected Drawable doInBackground(ImageUtil.Size... params) {
                ImageUtil.Size size = params[0];
                Context context = Controller.getContext();

                Bitmap bitmap = null;

                try {
                    // In landscape the iPad image is tried first. In portrait, or when that
                    // returns null, the tall image is used. A Throwable from either is only
                    // logged, which leaves bitmap null.
                    if (context.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                        bitmap = INFO.interstitialPictureiPad(size.getWidth(), size.getHeight());
                    }

                    if (bitmap == null) {
                        bitmap = INFO.interstitialPictureTall(size.getWidth(), size.getHeight());
                    }

                } catch (Throwable t) {
                    Log.e(TAG, "loadLocalInterstitial", t);
                }


                Drawable drawable;
                // With no bitmap, the drawable resource named by the config is looked up instead.
                // That lookup may also give null.
                if (bitmap == null) {
                    String name = INFO.interstitialPictureLocal();
                    drawable = Reflect.getResourceDrawable(context, name);

                } else {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }

                return drawable;
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                super.onPostExecute(drawable);

                // Runs on the UI thread. A null drawable hands control to the skip listener. If no
                // listener is set, nothing happens and the layout stays hidden.
                if (mIvInterstitial != null && drawable != null) {
                    Analytics.getInstance().trackEvent(
                            "Advertising/Interstitials",
                            "Impression", "");

                    mIvInterstitial.setImageDrawable(drawable);
                    mInterstitialLayout.setVisibility(View.VISIBLE);

                } else if (mOnSkipListener != null) {
                    mOnSkipListener.onSkip();
                }
            }
        }.execute(size);
    }

    @Override
    public void onResume() {
        super.onResume();

        displayInterstitial();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the image from the view so it no longer holds the bitmap after the view is
        // destroyed.
        if (mIvInterstitial != null) {
            mIvInterstitial.setImageBitmap(null);
        }

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
