package com.selbero.azimov.pojo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.Controller;
import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.DataObjectUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
    /** An alert route's link, opened when the alert is tapped */
    private static final String PARAM_ALERT_NAV = "alert_nav";
    /** An alert route's text */
    private static final String PARAM_ALERT_MESSAGE = "alert_message";
    /** An alert route's title */
    private static final String PARAM_ALERT_TITLE = "alert_title";
    /** 1 when an alert nobody shows in the app becomes a system notification */
    private static final String PARAM_ALERT_BACKGROUND = "alert_background";
    /** The drawable name of an alert's notification icon */
    private static final String PARAM_ALERT_PICTURE = "alert_picture";
    /** The label of an alert's OK button, and the link it opens */
    private static final String PARAM_ALERT_OK = "alert_ok";
    private static final String PARAM_ALERT_OK_URL = "alert_ok_url";
    /** The label of an alert's cancel button, and the link it opens */
    private static final String PARAM_ALERT_CANCEL = "alert_cancel";
    private static final String PARAM_ALERT_CANCEL_URL = "alert_cancel_url";
    /** The location the route is about: latitude, longitude and floor level */
    private static final String PARAM_LAT = "lat";
    private static final String PARAM_LNG = "lng";
    private static final String PARAM_LEVEL = "level";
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
    /** The deep map place (geo id) the map search starts from */
    private static final String PARAM_START_ID = "start_id";
    /** 1 to open the map with its search (directions) started */
    private static final String PARAM_START_SEARCH = "start_search";
    /** The time (milliseconds) the deep map shows */
    private static final String PARAM_TIME = "time";
    /** The deep map place (geo id) to show */
    private static final String PARAM_GEO_ID = "geo_id";
    /** The source of a list's items, e.g. the matches API of the matches screen */
    private static final String PARAM_SOURCE = "source";
    /** The details display types of the items a list shows, comma-separated */
    private static final String PARAM_DETAILS_DISPLAY_TYPES = "details_display_types";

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

    /**
     * @return the object the route is about, named by its type and serial, or null when the route
     * names none or its type is unknown
     */
    public DataObject obj() {
        final String type = getType();
        final String serial = getSerial();
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(serial)) {
            return null;
        }
        return DataObjectUtil.getObject(type, Long.parseLong(serial));
    }

    public void setStartId(int geoId) {
        set(PARAM_START_ID, String.valueOf(geoId));
    }

    public void setStartSearch(boolean startSearch) {
        set(PARAM_START_SEARCH, startSearch ? "1" : "0");
    }

    public void setTime(long time) {
        set(PARAM_TIME, String.valueOf(time));
    }

    public void setGeoId(int geoId) {
        set(PARAM_GEO_ID, String.valueOf(geoId));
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

    /**
     * The source of the screen's items, e.g. the matches API; null when not given.
     */
    public String getSource() {
        return mParams.get(PARAM_SOURCE);
    }

    /**
     * The details display types of the items the screen shows, e.g. ["attendee", "event"]; empty
     * when not given.
     */
    public List<String> getDetailDisplayTypes() {
        final List<String> types = new ArrayList<>();
        final String csv = mParams.get(PARAM_DETAILS_DISPLAY_TYPES);
        if (!TextUtils.isEmpty(csv)) {
            for (String type : csv.split(",")) {
                if (!TextUtils.isEmpty(type.trim())) {
                    types.add(type.trim());
                }
            }
        }
        return types;
    }

    public void setTargetUrl(String url) {
        set(PARAM_URL, url);
    }

    /**
     * A message to send, e.g. a voice reply to a direct message; null when none.
     */
    public String getMessage() {
        return mParams.get(PARAM_MESSAGE);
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

    public void setBeaconMajor(String major) {
        set(PARAM_BEACON_MAJOR, major);
    }

    public void setBeaconActionId(String actionId) {
        set(PARAM_BEACON_ACTION_ID, actionId);
    }

    /**
     * @return the alert's link as a route, or null without one
     */
    public Nav getAlertNav() {
        final String url = mParams.get(PARAM_ALERT_NAV);
        return TextUtils.isEmpty(url) ? null : new Nav(url);
    }

    public void setAlertNav(String url) {
        set(PARAM_ALERT_NAV, url);
    }

    public String getAlertMessage() {
        return mParams.get(PARAM_ALERT_MESSAGE);
    }

    public void setAlertMessage(String message) {
        set(PARAM_ALERT_MESSAGE, message);
    }

    public String getAlertTitle() {
        return mParams.get(PARAM_ALERT_TITLE);
    }

    public void setAlertTitle(String title) {
        set(PARAM_ALERT_TITLE, title);
    }

    public boolean isAlertBackgroundEnabled() {
        return getBoolean(PARAM_ALERT_BACKGROUND);
    }

    public void setAlertBackgroundEnabled(boolean enabled) {
        set(PARAM_ALERT_BACKGROUND, enabled ? "1" : "0");
    }

    public String getAlertPicture() {
        return mParams.get(PARAM_ALERT_PICTURE);
    }

    public String getAlertOk() {
        return mParams.get(PARAM_ALERT_OK);
    }

    public String getAlertOkUrl() {
        return mParams.get(PARAM_ALERT_OK_URL);
    }

    public String getAlertCancel() {
        return mParams.get(PARAM_ALERT_CANCEL);
    }

    public String getAlertCancelUrl() {
        return mParams.get(PARAM_ALERT_CANCEL_URL);
    }

    /**
     * @return the location of the "lat" and "lng" parameters, or null without both
     */
    public Location getLocation() {
        final String lat = mParams.get(PARAM_LAT);
        final String lng = mParams.get(PARAM_LNG);
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
            return null;
        }
        final Location location = new Location("nav");
        location.setLatitude(Double.parseDouble(lat));
        location.setLongitude(Double.parseDouble(lng));
        return location;
    }

    /**
     * @return the floor level, a decimal integer, or null
     */
    public String getLevel() {
        return mParams.get(PARAM_LEVEL);
    }

    /**
     * @param encoded true for the encoded form (as in intents), false for the decoded one
     * @return the route as a string
     */
    public String urlString(boolean encoded) {
        final String url = toUri().toString();
        return encoded ? url : Uri.decode(url);
    }

    /**
     * A pending intent that starts the app (the Loader) on this route, as a tapped notification
     * does; the request code is also the notification id that the Loader clears.
     */
    public PendingIntent toPendingIntent(int requestCode) {
        final Context context = Controller.getContext();
        final Intent intent = new Intent(context, CONFIG.loaderClassname());
        intent.putExtra(Constants.NAVIGATION, toUri());
        intent.putExtra(Constants.NOTIFICATION_ID, requestCode);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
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
