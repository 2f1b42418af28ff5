package com.selbero.azimov.message;

import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;

import java.util.Locale;

/**
 * Enum containing all the API endpoints
 */
public enum EbApiEndpoint {


    /**
     * Arguments after the path are isHttp, needsAuthToken, secure and enableKey; this endpoint
     * uses the https base, sends an auth token and is turned off when its settings key is false.
     */
    favorite_sync("API_url_favorite_sync", "v1/favorite/sync/", false, true, false, "CONFIG_has_favorite_sync"),
    add_identity("API_url_live-add-identity", "v1/live/add-identity/"),
    message_email("API_url_message_email", "v1/message/email/"),
    message_sync("API_url_message_sync","v1/message/sync/"),
    note_sync("API_url_note_sync", "v1/note/sync/", false, true, false, "CONFIG_has_note_sync"),
    poll_sync("API_url_poll_sync", "v1/poll/sync/"),
    profile_update("API_url_profile_update", "v1/profile/update/"),
    profile_get_categories("API_url_profile_get-categories", "v1/profile/get-categories/"),
    radar_join("API_url_radar_join", "v1/radar/join/"),
    radar_leave("API_url_radar_leave", "v1/radar/leave/"),
    radar_details("API_url_radar_details", "v1/radar/details/"),
    session_info("API_url_session_info", "v1/session/info/", true, false),
    stream_sync("API_url_stream_sync", "v1/stream/sync/"),
    friend_share("API_url_friend_share", "v1/friend/share/", false, true, false, "CONFIG_enable_share_my_schedule"),
    feedback_sync("API_url_feedback_sync", "v2/feedback/sync/", false, true, false, "CONFIG_has_feedback_sync"),
    attendee_list_get_updates("API_url_attendee-list_get-updates", "v1/attendee-list/get-updates/"),
    live_authenticate("API_url_live_authenticate", "v1/live/authenticate/", false, false, false, "CONFIG_has_live_authenticate"),
    logout("API_url_logout", "v1/live/logout/"),

    action_get_sections("API_url_action_get_sections", "v1/action/get-sections/"),
    action_get_rank("API_url_action_get_rank", "v1/action/get-rank/"),
    action_leaderboard("API_url_action_leaderboard", "v1/action/leaderboard/"),
    action_add_actions("API_url_action_add_actions", "v1s/action/add-actions/", false, true, true, null),

    lead_sync("API_lead_sync", "v1/lead/sync/"),
    lead_data("API_lead_data", "v1s/profile/get-private-data/", false, true, true, null),

    attendee_data("API_attendee_data", "v1/profile/get-data/"),
    attendee_matches("API_attendee_matches", "v1/profile/matches/attendee/"),
    /**
     * Shares its override key with attendee_matches, so one override setting replaces the URL of
     * both endpoints.
     */
    matches("API_attendee_matches", "v2/profile/matches/"),

    activate_badge("API_url_activate_badge", "v1/custom/festival-link-badge-check/"),
    confirm_badge_activation("API_url_confirm_badge_activation", "v1/custom/festival-link-badge/"),

    database_content("API_url_db_content", "v1/admin/product/database/get-updates/"),

    /* Profile stream messages endpoints. */
    psn_messages("API_psn_message", "v2/streams/{:pid:}/messages/", true, true),
    /**
     * These share one default path and differ only by override key, so without overrides all four
     * resolve to the same URL.
     */
    psn_messages_next("API_psn_message_next", "v2/streams/{:pid:}/messages/", true, true),
    psn_message_detail("API_psn_message_detail", "v2/streams/{:pid:}/messages/", true, true),
    psn_message_like("API_psn_message_like", "v2/streams/{:pid:}/messages/", true, true),

    info_cluster_guides("API_info_cluster_guides", "v1/admin/info/cluster/guides/", false, false),

    sessions_with_polls("API_url_sessions_with_polls", "v1/poll/object/"),
    /**
     * No auth token is sent; {:pid:} is filled in by getUrl like any other placeholder.
     */
    magic_link("API_url_magic_link", "v3/events/{:pid:}/request-magic-link/", false, false);

    /**
     * Boolean indicating whether or not this API call uses an auth token.
     */
    private final boolean needsAuthToken;

    /**
     * Boolean indicating whether or not this API uses regular http or secure https.
     */
    private final boolean isHttp;

    /**
     * The API key to override this api endpoint
     */
    private String overrideKey;

    /**
     * The API endpoint path
     */
    private String path;

    /**
     * The api url post fix string
     */
    private String mPostFix = "";

    /**
     * The post fix query parameter
     */
    private String mPostFixQuery;

    /**
     * The enabled key (optional)
     */
    private String enableKey;

    /**
     * Whether this endpoint is a secure one
     */
    private final boolean secure;

    EbApiEndpoint(String overrideKey, String path, boolean isHttp, boolean needsAuthToken, boolean secure, String enableKey) {
        this.overrideKey = overrideKey;
        this.path = path;
        this.isHttp = isHttp;
        this.needsAuthToken = needsAuthToken;
        this.enableKey = enableKey;
        this.secure = secure;
    }

    /**
     * Defaults to the https base, an auth token, not secure and no enable key, so isEnabled always
     * returns true.
     */
    EbApiEndpoint(String overrideKey, String path) {
        this(overrideKey, path, false, true);
    }

    /**
     * Leaves enableKey null, so endpoints built this way are always enabled.
     */
    EbApiEndpoint(String overrideKey, String path, boolean isHttp, boolean needsAuthToken) {
        this(overrideKey, path, isHttp, needsAuthToken, false, null);
    }

    /**
     * Settings keys overriding the base urls of the dev, test and live environments.
     */
    private static final String URL_DEV_PREFIX = "API_url_dev_prefix";
    private static final String URL_DEV_PREFIX_SECURE = "API_url_dev_prefix_secure";
    private static final String URL_TEST_PREFIX = "API_url_test_prefix";
    private static final String URL_TEST_PREFIX_SECURE = "API_url_test_prefix_secure";
    private static final String URL_PREFIX = "API_url_prefix";
    private static final String URL_PREFIX_SECURE = "API_url_prefix_secure";

    /**
     * @return Returns whether or not this api call uses an auth token.
     */
    public boolean needsAuthToken() {
        return needsAuthToken;
    }

    /**
     * @return Returns whether or not this api call uses regular http.
     */
    public boolean isHttp() {
        return isHttp;
    }

    /**
     * Gets the URL for this api call
     *
     * @return The URL string
     */
    public String getUrl() {
        // return the override if present
        String url = Settings.getString(overrideKey);

        // otherwise
        if (TextUtils.isEmpty(url)) {
            // A non-empty override replaces the whole URL, base included; it still gets
            // placeholder replacement, the postfix and the language parameter below.
            url = buildDefaultUrl();
        }

        // replace the string if needed
        url = runReplace(url);

        // add the post fix to the url
        url = url + mPostFix;

        // append the language parameter if configured
        if (!TextUtils.isEmpty(url) && CONFIG.apiAppendLang()) {
            // Picks '?' or '&' from what the URL already holds, e.g. ".../v1/poll/sync/" becomes
            // ".../v1/poll/sync/?lang=en".
            url = addMarkup(url);
            url += "lang=" + Locale.getDefault().getLanguage();
        }
        return url;
    }

    /**
     * Add the markup string
     *
     * @return the updated url appending the appropriate inter-step markup
     */
    private String addMarkup(String url) {
        if (url.contains("?")) {
            return url + "&";
        }
        return url + "?";
    }

    /**
     * Run the string replace for place holder values
     *
     * @return the replaced string
     */
    private String runReplace(String url) {
        // Every occurrence of {:pid:} is substituted, including occurrences in an override URL.
        return url.replace("{:pid:}", Model.getPid());
    }

    /**
     * Sets the post fix for this url
     *
     * @param postFix the url post fix
     */
    public void setUrlPostfix(String postFix) {
        // The postfix must be non-empty, because charAt(-1) throws on an empty string; "123" is
        // stored as "123/".
        if (postFix.charAt(postFix.length() - 1) != '/') {
            postFix += "/";
        }
        mPostFix = postFix;
    }

    /**
     * If this api is enabled
     *
     * @return if the flag is enabled or not
     */
    public boolean isEnabled() {
        if (TextUtils.isEmpty(enableKey)) {
            return true;
        } else {
            // A key with no stored value counts as enabled.
            return Settings.getBoolean(enableKey, true);
        }
    }

    /**
     * Builds the default url
     *
     * @return the default url for this endpoint
     */
    private String buildDefaultUrl() {
        String baseUrl = EbApiEndpoint.getBaseUrl(isHttp);
        return baseUrl + path;
    }

    /**
     * Gets the base url
     *
     * @param isHttp if using http or not
     * @return the base url of the API endpoint
     */
    public static String getBaseUrl(boolean isHttp) {
        String baseUrl;
        // Live wins unless is_live_api is explicitly false; is_test_api is read only then, and dev
        // is the fallback.
        if (Settings.getBoolean("is_live_api", true)) {
            baseUrl = getLiveUrl(isHttp);
        } else {
            if (Settings.getBoolean("is_test_api", false)) {
                baseUrl = getTestUrl(isHttp);
            } else {
                baseUrl = getDevUrl(isHttp);
            }
        }
        return baseUrl;
    }

    /**
     * Gets the development url
     *
     * @param isHttp if using http or not
     * @return the development base url
     */
    private static String getDevUrl(boolean isHttp) {
        String url;
        if (isHttp) {
            // non secure default
            url = Settings.getString(URL_DEV_PREFIX, "http://staging-webservice.app.example/");
        } else {
            // secure default
            url = Settings.getString(URL_DEV_PREFIX_SECURE, "https://staging-webservice.app.example/");
        }
        return url;
    }

    /**
     * Gets the test url
     *
     * @param isHttp if using http or not
     * @return the test base url
     */
    private static String getTestUrl(boolean isHttp) {
        String url;
        if (isHttp) {
            // non secure default
            url = Settings.getString(URL_TEST_PREFIX, "http://test-webservice.app.example/");
        } else {
            // secure default
            url = Settings.getString(URL_TEST_PREFIX_SECURE, "https://test-webservice.app.example/");
        }
        return url;
    }

    /**
     * Gets the live url
     *
     * @param isHttp if using http or not
     * @return the live base url, ending with a slash
     */
    private static String getLiveUrl(boolean isHttp) {
        String url;
        if (isHttp) {
            url = Settings.getString(URL_PREFIX, "http://webservice.app.example/");
        } else {
            url = Settings.getString(URL_PREFIX_SECURE, "https://webservice.app.example/");
        }
        // Only the live base gets a trailing slash added; dev and test values are used as stored,
        // so they must end with '/' before the path is appended.
        if (!TextUtils.isEmpty(url) && !url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    /**
     * Read by callers only; it has no effect on the URL built here.
     */
    public boolean isSecure() {
        return secure;
    }

}
