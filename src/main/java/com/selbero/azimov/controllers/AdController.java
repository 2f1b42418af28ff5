/*
 * Rotates advertising banners for one page inside an ImageSwitcher. For a valid page, the
 * constructor starts a background thread that loads the page's banner serials from the local
 * database and optionally picks a random start. That thread then sets up the switcher's view
 * factory and click handler on the UI thread and calls startAds. startAds waits for the loader and
 * schedules mSwitchImage on a single-thread scheduler at a fixed period of display time plus
 * animation time. Each tick advances mCurrentAdPosition, records an impression and has the banner
 * load its picture into fileDownloadListener, which sets the image on the UI thread. stopAds
 * cancels the schedule and clears the animations.
 */
package com.selbero.azimov.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.pritelor.config.CONFIG;
import com.pritelor.config.INFO;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.AdControllerObserver;
import com.selbero.azimov.model.Ad;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.ResizableImageView;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AdController {

    /**
     * Tables holding the advertising banners and their links to pages
     */
    public static final String TABLE_NAME = "advertising_banners";
    /**
     * Rows in the links table tie a banner serial (serial_ref) to a page name.
     */
    public static final String LINKS_TABLE_NAME = "advertising_links";
    /**
     * toString() of a Class includes the "class " prefix before the full name.
     */
    private static final String TAG = AdController.class.toString();

    /**
     * Banners to show
     */
    public ArrayList<IBanner> mAds = new ArrayList<>();
    /**
     * The running rotation task; initTimer and stopAds cancel it.
     */
    private ScheduledFuture<?> mFutureToCancel;
    private AdControllerObserver mObserver;
    /**
     * The constructor creates one scheduler; initTimer shuts it down and replaces it each time the
     * timer starts.
     */
    private ScheduledExecutorService mScheduler;
    /**
     * Its listener makes the switcher invisible when the animation ends.
     */
    final private Animation mHideAnimation;
    private ViewSwitcher.ViewFactory viewFactory;
    private ImageSwitcher mSwitcher;
    private Context mContext;
    /**
     * Becomes true once the first loaded image has set the in and out animations. stopAds resets
     * it, so the next image sets them again.
     */
    private boolean mAnimationEnabled;

    /**
     * Current Position
     */
    private AtomicInteger mCurrentAdPosition = new AtomicInteger(-1);

    /**
     * load all the banners first.
     */
    private Thread mLoadBanners;

    public AdController(String page, ImageSwitcher imageSwitcher, AdControllerObserver observer) {
        this.mContext = Controller.getContext();
        this.mScheduler = Executors.newScheduledThreadPool(1);
        this.mHideAnimation = AnimationUtils.loadAnimation(Controller.getContext(), R.anim.ad_slide_out_top);
        mHideAnimation.setAnimationListener(getAnimationListener());
        mSwitcher = imageSwitcher;
        mObserver = observer;
        initAdController(page);
    }

    /**
     * Start ads timer
     */
    public void startAds() {
        // The join runs on a separate thread, so the caller (the UI thread, via initSwitcher) is
        // not blocked while banners load from the database.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mLoadBanners != null) {
                    try {
                        mLoadBanners.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                initTimer();
            }

        }).start();
    }

    protected void loadAd(final int currentAdPosition) {
        // Orientation and the dual-pane flag are passed to the banner together with the download
        // listener.
        final boolean landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final boolean dualPane = mContext.getResources().getBoolean(R.bool.is_dual);

        final IBanner banner = mAds.get(currentAdPosition);
        // An impression is recorded on every rotation, before the picture has finished loading.
        trackBanner(banner, "Impression");
        banner.loadPicture(mContext, landscape, dualPane, fileDownloadListener);
    }

    private void trackBanner(final IBanner banner, final String category) {
        final String name = banner.name();
        // Analytics category is "Advertising/Banners", the action is "Impression" or "Click
        // Through", and the label is the banner name.
        Analytics.getInstance().trackEvent("Advertising/Banners", category, name);
    }

    /**
     * Return a valid page parameter even if pageRawString is null or empty
     *
     * @param pageRawString raw page name
     * @param defaultPage   default page name
     * @return the lower-cased page name, or an empty string
     */
    @NonNull
    public static String getPageFromString(@Nullable String pageRawString, @Nullable String defaultPage) {
        // Example: ("Events", "x") gives "events", (null, "Home") gives "home", and (null, null)
        // gives "". toLowerCase uses the default locale.
        String page;
        if (!TextUtils.isEmpty(pageRawString)) {
            page = pageRawString.toLowerCase();
        } else if (!TextUtils.isEmpty(defaultPage)) {
            page = defaultPage.toLowerCase();
        } else {
            page = "";
        }
        return page;
    }

    /**
     * Return a valid page parameter with default empty if pageRawString is null or empty
     *
     * @param pageRawString raw page name
     * @return the lower-cased page name, or "empty"
     */
    @NonNull
    public static String getPageFromString(@Nullable String pageRawString) {
        // Example: null gives "empty", which pageIsValid rejects, so no banners are loaded.
        return getPageFromString(pageRawString, "empty");
    }

    /**
     * Initialize the Ad Controller - loads the banners for the page on a background thread, then sets up the switcher on the UI thread
     *
     */
    public void initAdController(final String page) {

        // validate the parameters, and check
        if (pageIsValid(page)) {
            Runnable loadBanners = new Runnable() {

                @Override
                public void run() {
                    // 1. load banners with valid serial numbers
                    mAds = getBannersForPage(page);
                    // The random start is taken only for a non-empty list, because nextInt(0)
                    // throws.
                    if (CONFIG.randomizeAdBannerStartingPosition()) {
                        Random rand = new Random();
                        if (mAds.size() > 0) {
                            mCurrentAdPosition.set(rand.nextInt(mAds.size()));
                        }
                    }
                    // initSwitcher touches views, so it is posted to the UI thread; the switcher
                    // setup and startAds happen only after mAds is set.
                    Util.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // 2. init component in a UI Thread
                            initSwitcher();
                        }

                    });
                }

            };
            // Kept so startAds can join it before scheduling.
            mLoadBanners = new Thread(loadBanners);
            mLoadBanners.start();
        }

    }

    protected Animation.AnimationListener getAnimationListener() {
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSwitcher.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    private boolean hasBanners() {
        return mAds.size() > 0;
    }

    private boolean pageIsValid(String page) {
        // Rejects null, "" and "empty" in any letter case.
        return !(TextUtils.isEmpty(page) || "empty".equalsIgnoreCase(page));
    }

    private void initTimer() {
        // With no banners nothing is scheduled, and the existing scheduler and task are left as
        // they are.
        if (hasBanners()) {
            if (mScheduler != null) {
                // The old scheduler is shut down and the previous task cancelled before replacing
                // them, so only one rotation runs at a time.
                mScheduler.shutdown();
            }
            if (mFutureToCancel != null) {
                mFutureToCancel.cancel(true);
            }
            mScheduler = Executors.newScheduledThreadPool(1);
            // Starts immediately (delay 0). Example: 5 s display and 0.5 s animation give a 5500
            // ms period.
            mFutureToCancel = mScheduler.scheduleAtFixedRate(mSwitchImage, 0, getBannerAdDurationMs() + getBannerAdAnimationDurationMs(),
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Null bitmaps are ignored. The image is set through mSwitcher.post, so view changes happen on
     * the UI thread whichever thread delivers the bitmap.
     */
    private FileCache.ListenerBitmap fileDownloadListener = new FileCache.ListenerBitmap() {

        @Override
        public void resourceLoaded(String sUrl, final Bitmap fileDownloaded, boolean newThread) {
            if (fileDownloaded != null) {
                mSwitcher.post(new Runnable() {

                    @Override
                    public void run() {
                        Drawable drawable = new BitmapDrawable(mContext.getResources(), fileDownloaded);
                        if (mSwitcher != null) {
                            mSwitcher.setImageDrawable(drawable);
                            // Animations are set once per timer run. Fewer than two banners means
                            // no animation; otherwise the image slides in from the right over the
                            // animation time and the old one slides out to the left.
                            if (!mAnimationEnabled) {
                                // if we have only one picture, let's disable animations.
                                if (mAds.size() < 2) {
                                    mSwitcher.setInAnimation(null);
                                    mSwitcher.setOutAnimation(null);
                                } else {
                                    mSwitcher.setInAnimation(inFromRightAnimation(getBannerAdAnimationDurationMs()));
                                    mSwitcher.setOutAnimation(outToLeftAnimation());
                                }
                                mAnimationEnabled = true;
                            }
                        }
                    }

                });
            }
        }

    };
    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Reports the height only when the bottom is positive and the height changed. Example:
            // 0 to 150 px reports 150, and a re-layout at the same height reports nothing.
            if (bottom > 0 && (bottom - top) != (oldBottom - oldTop)) {
                mObserver.onNewAdShown(bottom - top);
            }
        }

    };

    /**
     * Image switcher implementation
     */
    private Runnable mSwitchImage = new Runnable() {

        @Override
        public void run() {
            // cancel(true) in stopAds or initTimer interrupts the scheduler thread, and this check
            // ends such a run early.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // do nothing if we are not ready
            if (mAds.isEmpty()) {
                return;
            }
            // otherwise lets rotate
            if (mCurrentAdPosition.addAndGet(1) >= mAds.size()) {
                mCurrentAdPosition.set(0);
            }
            loadAd(mCurrentAdPosition.get());
            if (mAds.size() < 2) {
                // stop the timer to avoid animation every X seconds
                stopAds();
            }
        }

    };

    /**
     * View factory implementation
     */
    private void initSwitcher() {
        // The factory and layout listener are installed once per controller; the click listener is
        // replaced on each call.
        if (viewFactory == null) {
            viewFactory = new ViewSwitcher.ViewFactory() {

                @Override
                public View makeView() {
                    // Each banner view spans the full width, wraps its height and is capped at 100
                    // dp tall.
                    ImageView bannerView = new ResizableImageView(mContext, null);
                    int pixels = Util.dpToPixel(100);
                    bannerView.setMaxHeight(pixels);
                    bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    return bannerView;
                }
            };
            mSwitcher.setFactory(viewFactory);
            mSwitcher.addOnLayoutChangeListener(onLayoutChangeListener);
        }

        mSwitcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final int position = mCurrentAdPosition.get();
                // a tap before the first rotation has no banner shown yet (index -1)
                if (position < 0 || position >= mAds.size()) {
                    return;
                }
                final IBanner banner = mAds.get(position);
                final String uri = banner.url_link();
                // Banners with no link are neither tracked nor opened on tap; a tap with a link
                // also triggers the game's banner-click action.
                if (!TextUtils.isEmpty(uri)) {
                    trackBanner(banner, "Click Through");
                    Util.OpenWebSite.with(mContext, uri).open();
                    GameApi.getInstance().triggerAction(GameActionType.BANNER_CLICK);
                }
            }
        });

        startAds();

    }

    private Animation inFromRightAnimation(long duration) {
        // Moves from +100% of the parent's width to 0, with no vertical movement.
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(duration);
        inFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
        return inFromRight;
    }

    private Animation outToLeftAnimation() {
        // Moves from 0 to -100% of the parent's width over the same animation time used for
        // sliding in.
        Animation outToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outToLeft.setDuration(getBannerAdAnimationDurationMs());
        outToLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        return outToLeft;
    }

    /**
     * Return the banners linked to the page; on the events page without links, all banners
     */
    public ArrayList<IBanner> getBannersForPage(final String page) {
        ArrayList<IBanner> banners;
        // The events page falls back to every banner when the links table is missing or empty.
        // Other pages, and events when links exist, use only banners linked to the page.
        if (("events".equalsIgnoreCase(page) && (!SqliteDB.tableExists(Database.getDB(), LINKS_TABLE_NAME) || DataObject.isTableEmpty(mContext,
                LINKS_TABLE_NAME)))) {
            banners = getBanners();
        } else {
            banners = new ArrayList<IBanner>();
            try {
                // lets look to the joining table
                String sql = "SELECT serial FROM advertising_banners " + " JOIN advertising_links ON serial = serial_ref AND page = ? WHERE ad_type LIKE ? ";
                // Uses the links table's sort_order column when it exists, and otherwise sorts by
                // serial.
                if (SqliteDB.fieldExists(Database.getDB(), LINKS_TABLE_NAME, "sort_order")) {
                    sql += "ORDER BY " + LINKS_TABLE_NAME + ".sort_order";
                } else {
                    sql += "ORDER BY serial";
                }
                final Cursor c = Database.getDB().query(sql, new String[]{page, "banner"});
                // lets add up as many banners were associated with that event
                if (c != null) {
                    while (c.moveToNext()) {
                        // Each row becomes an Ad built from the serial in column 0. Any failure is
                        // logged and returns the banners gathered so far, possibly none.
                        banners.add(new Ad(c.getInt(0)));
                    }
                    c.close();
                }
            } catch (Throwable e) {
                Log.e(TAG + ".getBannersForPage()", e.toString());
            }
        }
        return banners;
    }

    public static ArrayList<IBanner> getBanners() {

        ArrayList<IBanner> banners = new ArrayList<IBanner>();
        try {
            // Selects every banner-type row regardless of page, ordered like getBannersForPage.
            String sql = "SELECT serial FROM advertising_banners WHERE ad_type LIKE ?1";
            if (SqliteDB.fieldExists(Database.getDB(), TABLE_NAME, "sort_order")) {
                sql += "ORDER BY sort_order";
            } else {
                sql += "ORDER BY serial";
            }
            final Cursor c = Database.getDB().query(sql, new String[]{"banner"});
            if (c != null) {
                while (c.moveToNext()) {
                    banners.add(new Ad(c.getInt(0)));
                }
                c.close();
            }
        } catch (Throwable e) {
            Log.e(TAG + ".getBanners()", e.toString());
        }
        return banners;
    }

    /**
     * Gets the Ad duration
     *
     * @return the ad duration in milliseconds
     */
    public static int getBannerAdDurationMs() {
        // Converts seconds to ms; e.g. 5 gives 5000.
        return INFO.bannerAdDurationSecs() * 1000;
    }

    /**
     * Gets the ad animation duration
     *
     * @return the ad animation duration in milliseconds
     */
    public static int getBannerAdAnimationDurationMs() {
        // The cast truncates toward zero; e.g. 0.75 s gives 750 ms.
        return (int) (CONFIG.whatsonBannerAnimationSec() * 1000);
    }

    /**
     * Stop ads timer
     */
    public void stopAds() {
        // Clearing the animations and the flag makes the next loaded image set them again after a
        // restart.
        if (mSwitcher != null) {
            mSwitcher.setInAnimation(null);
            mSwitcher.setOutAnimation(null);
        }
        mAnimationEnabled = false;
        if (mFutureToCancel != null) {
            mFutureToCancel.cancel(true);
        }
        // Shut down so its thread ends; startAds makes a new scheduler.
        if (mScheduler != null) {
            mScheduler.shutdown();
        }
    }

}
