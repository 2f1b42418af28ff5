package com.selbero.azimov.pojo;

import android.net.Uri;
import android.text.TextUtils;

import com.selbero.azimov.model.DataObject;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A route inside the app: a path such as "/video" or "/messages" and its options as query
 * parameters, e.g. "/interstitial?image=ad_picture&duration=5&hide_skip=1". Deep links, push
 * extras and fragment arguments carry it as a Uri.
 */
public class Nav {

    /** The screen title */
    private static final String PARAM_TITLE = "title";
    /** The analytics category of the screen; the path when absent */
    private static final String PARAM_ANALYTICS = "analytics";
    /** The URL the screen opens, e.g. the video to play */
    private static final String PARAM_URL = "url";
    /** A message to send, e.g. a voice reply to a direct message */
    private static final String PARAM_MESSAGE = "message";
    /** The access token of a passwordless login link */
    private static final String PARAM_TOKEN = "token";
    /** The refresh token of a passwordless login link */
    private static final String PARAM_REFRESH = "refresh";
    /** The beacon that led to this route */
    private static final String PARAM_BEACON_MAJOR = "beacon_major";
    /** The beacon action that led to this route */
    private static final String PARAM_BEACON_ACTION_ID = "beacon_action_id";
    /** The picture of an interstitial */
    private static final String PARAM_IMAGE = "image";
    /** How long an interstitial shows, in seconds */
    private static final String PARAM_DURATION = "duration";
    /** 1 to hide the skip button of an interstitial */
    private static final String PARAM_HIDE_SKIP = "hide_skip";
    /** 1 for a beacon message that is worked out from the object (people around, ...) */
    private static final String PARAM_SMART = "smart";
    /** 1 when the route targets the event on now */
    private static final String PARAM_CURRENT_EVENT = "current_event";
    /** The serial of the object the screen shows */
    private static final String PARAM_SERIAL = "serial";
    /** The type of the object the screen shows, e.g. "venue" */
    private static final String PARAM_TYPE = "type";
    /** The map region the map opens on */
    private static final String PARAM_REGION = "region";
    /** The navigation page (menu row) the screen belongs to */
    private static final String PARAM_NAVIGATION_PAGE = "navigation_page";

    private final String mScheme;
    private final String mAuthority;
    private final String mPath;
    private final Map<String, String> mParams = new LinkedHashMap<>();

    /**
     * @param path the route, e.g. "/video", optionally with query parameters
     */
    public Nav(String path) {
        this(Uri.parse(path));
    }

    /**
     * A route about an object: its type and serial go in the parameters.
     *
     * @param path   the route, e.g. "/details"
     * @param object the object the screen shows
     */
    public Nav(String path, DataObject object) {
        this(path);
        set(PARAM_TYPE, object.getType());
        setSerial(String.valueOf(object.serial()));
    }

    public Nav(URI uri) {
        this(Uri.parse(uri.toString()));
    }

    public Nav(Uri uri) {
        mScheme = uri.getScheme();
        mAuthority = uri.getEncodedAuthority();
        mPath = uri.getPath();
        for (String name : uri.getQueryParameterNames()) {
            mParams.put(name, uri.getQueryParameter(name));
        }
    }

    /**
     * The route as a Uri, the form it is passed in intents and bundles.
     */
    public Uri toUri() {
        final Uri.Builder builder = new Uri.Builder()
                .scheme(mScheme)
                .encodedAuthority(mAuthority)
                .path(mPath);
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build();
    }

    public String getPath() {
        return mPath;
    }

    public String getTitle() {
        return mParams.get(PARAM_TITLE);
    }

    public void setTitle(String title) {
        set(PARAM_TITLE, title);
    }

    public String getSerial() {
        return mParams.get(PARAM_SERIAL);
    }

    public void setSerial(String serial) {
        set(PARAM_SERIAL, serial);
    }

    /**
     * The type of the object the route is about, as DataObject.getType() gives it.
     */
    public String getType() {
        return mParams.get(PARAM_TYPE);
    }

    /**
     * The map region serial; -1 when not given.
     */
    public long getRegion() {
        final String region = mParams.get(PARAM_REGION);
        return TextUtils.isEmpty(region) ? -1 : Long.parseLong(region);
    }

    /**
     * The serial of the navigation page (menu row) that opened this route, or null.
     */
    public String getNavigationPage() {
        return mParams.get(PARAM_NAVIGATION_PAGE);
    }

    public void setNavigationPage(String serial) {
        set(PARAM_NAVIGATION_PAGE, serial);
    }

    /**
     * The analytics category of this screen: the "analytics" parameter, else the path.
     */
    public String getAnalytics() {
        final String analytics = mParams.get(PARAM_ANALYTICS);
        return TextUtils.isEmpty(analytics) ? mPath : analytics;
    }

    public void setTargetUrl(String url) {
        set(PARAM_URL, url);
    }

    public void setMessage(String message) {
        set(PARAM_MESSAGE, message);
    }

    /**
     * A passwordless login link is one that carries a token.
     */
    public boolean isPasswordlessLogin() {
        return !TextUtils.isEmpty(getToken());
    }

    public String getToken() {
        return mParams.get(PARAM_TOKEN);
    }

    public String getRefresh() {
        return mParams.get(PARAM_REFRESH);
    }

    public String getBeaconMajor() {
        return mParams.get(PARAM_BEACON_MAJOR);
    }

    public String getBeaconActionId() {
        return mParams.get(PARAM_BEACON_ACTION_ID);
    }

    /**
     * The name of the interstitial picture, looked up through the theme.
     */
    public String getInterstitialImageUri() {
        return mParams.get(PARAM_IMAGE);
    }

    public boolean isSkipButtonHidden() {
        return getBoolean(PARAM_HIDE_SKIP);
    }

    /**
     * The interstitial duration in seconds; 0 when not given.
     */
    public int getInterstitialDuration() {
        final String duration = mParams.get(PARAM_DURATION);
        return TextUtils.isEmpty(duration) ? 0 : Integer.parseInt(duration);
    }

    public boolean isSmartNotification() {
        return getBoolean(PARAM_SMART);
    }

    public boolean isCurrentEvent() {
        return getBoolean(PARAM_CURRENT_EVENT);
    }

    @Override
    public String toString() {
        return toUri().toString();
    }

    /** True for "1" or "true". */
    private boolean getBoolean(String name) {
        final String value = mParams.get(name);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** Sets a parameter; null removes it. */
    private void set(String name, String value) {
        if (value == null) {
            mParams.remove(name);
        } else {
            mParams.put(name, value);
        }
    }
}
