package com.selbero.azimov.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.pritelor.config.INFO;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Sync;

/**
 * Handle analytics tracking
 *
 */
public class Analytics {

    /**
     * Lazily built singleton. The constructor reads the build type and config only once, so later
     * config changes take effect only after clearInstance().
     */
    private static final String TAG = Analytics.class.toString();
    private static Analytics instance = null;
    private Tracker mTracker;
    private boolean mTrackUserId;
    private boolean mTrackUserIdAsDimension;
    private boolean mDisableAnalytics;
    /**
     * Set on the tracker rather than on a single hit, so the id stays attached to this hit and to
     * every later hit from the same tracker.
     */
    private static final String ANALYTICS_USER_KEY = "&uid";

    /**
     * Constructor
     */
    private Analytics() {

        /**
         * Get application context
         */
        Context context = Controller.getContext();

        /**
         * Init UA
         */
        String uaCode;

        /**
         * Pick the UA code
         */
        if (Util.isDebugBuild()) {

            /**
             * If dev, use the testing code
             */
            uaCode = context.getString(R.string.UA_number);
        } else {

            /**
             * Get from the info package
             */
            uaCode = INFO.googleAnalyticsMobileApplicationCode();

            /**
             * If the mobile code is empty, get the application one as a fallback
             */
            if (TextUtils.isEmpty(uaCode)) {
                // This fallback can also be empty. In that case the check below disables analytics
                // for the life of this instance.
                uaCode = INFO.googleAnalyticsApplicationCode();
            }
        }

        /**
         * Do not track if we do not have a UA number
         */
        if (!TextUtils.isEmpty(uaCode) && uaCode.startsWith("UA-")) {


            /**
             * Check if we need to track the user id
             */
            mTrackUserId = CONFIG.analyticsTrackUserId();
            // Two separate flags: one sends the id as the user id, the other also sends it as
            // custom dimension 1.
            mTrackUserIdAsDimension = CONFIG.analyticsSendUserId();

            /**
             * If we have to track the ID as a dimension, we also have to turn the
             * tracking user id flag on or no data will be sent
             */
            if (mTrackUserIdAsDimension) {
                // The dimension is written inside trackUserId(), which only runs its body when
                // mTrackUserId is set. Without forcing this flag on, the dimension would never be
                // sent.
                mTrackUserId = true;
            }

            // Create the tracker for the UA code.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(Controller.getContext());
            // mTracker is created only on this branch and stays null otherwise. Every path that
            // uses it must check isDisabled() first, which is true whenever mDisableAnalytics is
            // set.
            mTracker = analytics.newTracker(uaCode);

            /**
             * Check if we need to anonymize the ip
             */
            boolean anonymize = CONFIG.googleAnalyticsAnonymizeIp();
            mTracker.setAnonymizeIp(anonymize);

            // The numeric version code is reported as the app version. For example, version code
            // 42 is sent as "42", not as the version name.
            mTracker.setAppVersion(String.valueOf(Util.getVersionCode()));

        } else {
            // Permanent for this instance. enable() only clears the user preference, so it cannot
            // turn tracking back on without a valid code.
            mDisableAnalytics = true;
        }
    }

    /**
     * Get the instance
     */
    public static Analytics getInstance() {

        /**
         * Create the instance if needed
         */
        if (instance == null) {
            // Only the first call runs the constructor. Every later caller shares the same tracker
            // and flags.
            instance = new Analytics();
        }

        /**
         * Return the instance
         */
        return instance;
    }

    /**
     * User chooses to disable analytics
     */
    public void disable() {
        // Stored in preferences, so the opt-out survives restarts. It is read on every
        // trackScreen() and trackEvent() call through isDisabled().
        Sync.getPreference().put("Sync_analytics_opted_out", true);
    }

    /**
     * User chooses to enable analytics
     */
    public void enable() {
        // Clears only the user opt-out. Tracking still stays off if no usable code was found at
        // construction.
        Sync.getPreference().put("Sync_analytics_opted_out", false);
    }

    /**
     * Only the two builder types checked below receive custom dimension 1. Any other object gets
     * only the tracker-wide user id.
     */
    private void trackUserId(Object config) {
        // Needs both the config flag and no user opt-out. The opt-out default comes from config
        // when the user never chose.
        if (mTrackUserId && !isUserIdDisabled()) {
            String userOriginalId = AttendeeApi.getInstance().getCurrentAttendeeOriginalSerial();
            // With no current attendee serial (as after a logout), as without the flag or with the
            // opt-out, the id an earlier call set is taken off the tracker.
            if (!TextUtils.isEmpty(userOriginalId)) {
                if (mTrackUserIdAsDimension) {
                    if (config instanceof HitBuilders.AppViewBuilder) {
                        ((HitBuilders.AppViewBuilder) config).setCustomDimension(1, userOriginalId);
                    }
                    if (config instanceof HitBuilders.EventBuilder) {
                        ((HitBuilders.EventBuilder) config).setCustomDimension(1, userOriginalId);
                    }
                }
                // Runs after the builder is filled, but changes tracker state used by this hit and
                // by all following ones.
                mTracker.set(ANALYTICS_USER_KEY, userOriginalId);
            } else {
                mTracker.set(ANALYTICS_USER_KEY, null);
            }
        } else {
            mTracker.set(ANALYTICS_USER_KEY, null);
        }
    }

    /**
     * Track screen
     *
     * @param name screen name
     */
    public void trackScreen(final String name) {


        /**
         * Do not track if analytics are disabled
         */
        if (!isDisabled() && !TextUtils.isEmpty(name)) {


            // Work is done off the caller's thread, with a new thread per call. name is captured
            // as final for that reason.
            Runnable r = new Runnable() {

                @Override
                public void run() {

                    /**
                     * Get the screen name
                     */
                    String screenName = name;

                    /**
                     * Formatted name
                     */
                    String formattedName = "/" + Model.getPid();

                    /**
                     * Add formatted name before screen name
                     */
                    if (!screenName.startsWith(formattedName)) {
                        // Prefixes the project id. If Model.getPid() gives 12, "Browser" becomes
                        // "/12/Browser". A name already starting with "/12" is left unchanged.
                        screenName = formattedName + "/" + screenName;
                    }

                    /**
                     * Set the name
                     */
                    Log.dev(TAG, "Tracking Screen: " + screenName);
                    // The screen name stays set on the shared tracker, so events sent afterwards
                    // carry it too.
                    mTracker.setScreenName(screenName);

                    HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();
                    // Must run before build(): the dimension is copied into the hit only when it
                    // is built.
                    trackUserId(appViewBuilder);

                    mTracker.send(appViewBuilder.build());
                }
            };

            /**
             * Track screen view from a separate thread
             */
            Thread t = new Thread(r);
            t.start();
        }
    }

    /**
     * Tracking happens only when a valid code was found and the user has not opted out.
     */
    public boolean isDisabled() {
        return mDisableAnalytics || Sync.getPreference().get("Sync_analytics_opted_out", false);
    }

    public boolean isUserIdDisabled() {
        // When the user never chose, the default comes from config.
        return Sync.getPreference().get("Sync_analytics_user_id_opted_out",CONFIG.googleAnalyticsUserIdTrackingSettingDefault());
    }

    public void setIsUserIdDisabled(boolean isUserIdDisabled) {
        Sync.getPreference().put("Sync_analytics_user_id_opted_out", isUserIdDisabled);
    }

    public void clearInstance() {
        instance = null;
        // The next getInstance() builds a fresh instance that re-reads the code and config flags.
        mDisableAnalytics = false;
    }

    /**
     * nav must be non-null. Its path is used as the event category.
     */
    public void trackEvent(Nav nav, String action, String label) {


        /**
         * Track event with the nav path as category
         */
        trackEvent(nav.getPath(), action, label);
    }

    /**
     * A null category is skipped, but action and label are passed through unchecked.
     */
    public void trackEvent(@Nullable String category, String action, String label) {
        /**
         * Do not track if analytics are disabled
         */
        if (!isDisabled() && category != null) {


            /**
             * Get the category
             */
            String eventCategory = category;

            /**
             * Formatted name
             */
            String formattedName = "/" + Model.getPid();

            /**
             * Add formatted name before the category
             */
            if (!eventCategory.startsWith(formattedName)) {

                /**
                 * Prepend / if needed
                 */
                if (!eventCategory.startsWith("/")) {
                    // Ensures exactly one slash after the project id. With pid 12, both "Login"
                    // and "/Login" become "/12/Login". An empty category becomes "/12/".
                    eventCategory = "/" + eventCategory;
                }

                eventCategory = formattedName + eventCategory;

            }

            /**
             * Track event
             */
            Log.dev(TAG, "Tracking Event category=" + eventCategory + ", action=" + action + ", label=" + label);

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(eventCategory)
                    .setAction(action)
                    .setLabel(label);

            // Must run before build(), so the user id dimension is part of this event.
            trackUserId(eventBuilder);

            // Unlike trackScreen(), events are sent on the caller's thread.
            mTracker.send(eventBuilder.build());
        }
    }

    /**
     * Label string for holding disabled state of a setting
     */
    public static final String LABEL_DISABLED = "Disabled";

    /**
     * Label string for holding enabled state of a setting
     */
    public static final String LABEL_ENABLED = "Enabled";

    /**
     * Label string for holding opted in state
     */
    public static final String LABEL_OPTED_IN = "Opted In";

    /**
     * Label string for holding opted out state
     */
    public static final String LABEL_OPTED_OUT = "Opted Out";

    /**
     * Label string for holding the image picked from the camera state
     */
    public static final String LABEL_FROM_CAMERA = "from camera";

    /**
     * Label string for holding the image picked from the library state
     */
    public static final String LABEL_FROM_LIBRARY = "from library";

    /**
     * Label string for holding success state
     */
    public static final String LABEL_SUCCESS = "Success";

    /**
     * Label string for holding failure state
     */
    public static final String LABEL_FAILURE = "Failure";

    /**
     * Label string for holding with image state
     */
    public static final String LABEL_WITH_IMAGE = "with image";

    /**
     * Label string for holding without image state
     */
    public static final String LABEL_WITHOUT_IMAGE = "without image";

    /**
     * Label string for holding liked state
     */
    public static final String LABEL_LIKED = "liked";

    /**
     * Label string for holding removed like state
     */
    public static final String LABEL_LIKE_REMOVED = "like removed";





    /**
     * All screens
     */
    public static final String SCREEN_MULTI_EVENT_PICKER = "Multi-Event Picker";
    /**
     * Ends with a slash so callers can append a category id. The same applies to the screen names
     * below that end in "/".
     */
    public static final String SCREEN_MULTI_EVENT_PICKER_CATEGORY = SCREEN_MULTI_EVENT_PICKER + "/category/";
    public static final String SCREEN_REMINDER = "Reminder Picker";
    public static final String SCREEN_BROWSER = "Browser";
    public static final String SCREEN_YOUTUBE = "Youtube";
    public static final String SCREEN_RSS_FEED = "RssFeed_Activity/";
    public static final String SCREEN_QUIZ_QUESTION = "Quiz Question/";
    public static final String SCREEN_QUIZ_DETAIL = "Quiz Detail/";
    public static final String SCREEN_QUIZ_RESULTS = "Quiz Results/";
    public static final String SCREEN_QUIZ_SUBMISSION = "Quiz Submission/";
    public static final String SCREEN_ADVERTISING = "Advertising";
    public static final String SCREEN_INSTAGRAM_PREVIEW = "Instagram Preview";
    public static final String SCREEN_INSTAGRAM_GALLERY = "Instagram Gallery";
    public static final String SCREEN_DIRECT_MESSAGE_CONVERSATION = "DirectMessageConversation_F/";

    /**
     * All categories
     */
    public static final String CATEGORY_LOGIN = "Login";
    public static final String CATEGORY_BADGE = "Badge";
    public static final String CATEGORY_CALENDAR_NAVIGATION = "Calendar Navigation";
    public static final String CATEGORY_FAVORITE_STAR = "Favorite Star";
    public static final String CATEGORY_SCHEDULE_UPDATE = "Schedule Update";
    public static final String CATEGORY_SEARCH = "Search";
    public static final String CATEGORY_SCANNER = "Scanner";
    public static final String CATEGORY_BEACONS = "Beacons";
    public static final String CATEGORY_ABOUT_APP = "About This App";
    public static final String CATEGORY_ERROR = "Error";
    /**
     * A slash inside a category is kept after prefixing. With pid 12 this is sent as
     * "/12/Advertising/Interstitials".
     */
    public static final String CATEGORY_INTERSTITIAL = "Advertising/Interstitials";
    public static final String CATEGORY_AD_BANNERS = "Advertising/Banners";

    /**
     * All actions
     */
    public static final String ACTION_PLAIN_INTRO = "Plain Intro";
    public static final String ACTION_PASSWORD_LESS = "Passwordless";
    public static final String ACTION_ATTENDEE_BY_CODE = "Attendee by code";
    public static final String ACTION_SCAN_BADGE = "Scan badge";
    public static final String ACTION_ACTIVATE_BADGE = "Activate Badge";
    public static final String ACTION_QR_SCANNER = "QR Scanner";
    public static final String ACTION_BLUETOOTH = "Bluetooth";
    public static final String ACTION_LOGIN = "Login";
    public static final String ACTION_LOGOUT = "Logout";
    public static final String ACTION_SET_FAVORITE = "Set Favorite";
    public static final String ACTION_UNSET_FAVORITE = "Unset Favorite";
    public static final String ACTION_SELECTED_REGION = "Selected Region";
    public static final String ACTION_PREVIOUS_DAY = "Previous Day";
    public static final String ACTION_NEXT_DAY = "Next Day";
    public static final String ACTION_SUBMIT = "Submit";
    public static final String ACTION_SEND = "Send";
    public static final String ACTION_SHARE = "Share";
    public static final String ACTION_CREATE_NEW = "Create new";
    public static final String ACTION_SKIP = "Skip";
    public static final String ACTION_ATTENDEE_OPTIN = "Attendee Optin";
    public static final String ACTION_HIDE_MATCH = "Hide Match";
    public static final String ACTION_DOC = "Open Doc";
    public static final String ACTION_EDIT_TAGS = "Edit Tags Opened";
    public static final String ACTION_SEND_FEEDBACK = "Send Feedback";
    public static final String ACTION_RECOMMENDATION = "Recommendation";
    public static final String ACTION_GET_TICKET = "Get Ticket";
    public static final String ACTION_LOAD_MORE = "Load More";
    public static final String ACTION_RATE_APP = "Rate this App";
    public static final String ACTION_IMPORT_PROFILE = "Import Profile";
    public static final String ACTION_EXPORT_NOTES = "Export Notes";
    public static final String ACTION_CALENDAR_PICKER = "Calendar Picker";
    public static final String ACTION_QUIZ_STARTED = "Quiz Started";
    public static final String ACTION_QUIZ_SUBMITTED = "Quiz Submitted";
    public static final String ACTION_QUIZ_RETRY = "Retry Quiz";
    public static final String ACTION_QUIZ_RESUMED = "Quiz Resumed";
    public static final String ACTION_QUIZ_FINISHED = "Quiz Finished";
    public static final String ACTION_MESSAGE_SHOWN = "Message Shown";
    public static final String ACTION_SEARCH = "Search";
    public static final String ACTION_TRIGGERED = "Triggered";
    public static final String ACTION_CLICK_THROUGH = "Click Throughs";
    public static final String ACTION_DB_DOWNLOAD = "Db Download";
    public static final String ACTION_OPEN = "Open";
    public static final String ACTION_DISMISS = "Dismiss";
    public static final String ACTION_SETTINGS = "Settings";
    public static final String ACTION_SCANNED_CODE = "Scanned Code";
    public static final String ACTION_AD_SHOW = "Impression";
    public static final String ACTION_AD_CLICK = "Click Through";
    public static final String ACTION_POST_PHOTO = "Post Photo";
    public static final String ACTION_POST_IMAGE = "Post Image";
    public static final String ACTION_SCAN_ATTENDEE = "Scan attendee";
    public static final String ACTION_LINKED = "Linked";
    public static final String ACTION_ENABLE_BEACON = "Enable beacons";
    public static final String ACTION_QUICK_PLAY_VIDEO = "Quickplay Video";
    public static final String ACTION_QUICK_PLAY_AUDIO = "Quickplay Audio";
    public static final String ACTION_CLICK = "Clicked";
    public static final String ACTION_ERROR = "ERROR";
    public static final String ACTION_PSN_POST_PICKED_IMAGE = "Picked PSN Post Image";
    public static final String ACTION_PSN_POST_IMAGE_REMOVED = "Removed PSN Post Image";
    public static final String ACTION_PSN_POST_DISCARD = "Discarded PSN Post";
    public static final String ACTION_PSN_POST_SENT = "Sent PSN Post";
    public static final String ACTION_PSN_MESSAGE_SELECTED = "Selected PSN Message";
    public static final String ACTION_PSN_MESSAGE_LIKE_SELECTED = "Liked PSN Message";
    public static final String ACTION_PSN_MESSAGE_REPLIED = "Replied to PSN Message";
    public static final String ACTION_PSN_MESSAGE_DELETED = "Deleted PSN Message";


}
