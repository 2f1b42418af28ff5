/*
 * Connects the app's push abstraction to the Airship SDK. init builds a production config from the
 * AUTH credentials and calls takeOff. The ready callback then sets the initial tags, installs a
 * notification factory with the app icons, turns push and user notifications on, and starts
 * location updates. Each method that touches the SDK first checks isStarted, so calls made before
 * start-up are dropped or return defaults. Tags are changed by reading the whole set from the SDK,
 * editing it locally and writing the whole set back through setTags.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.config.AUTH;
import com.pritelor.config.CONFIG;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.location.LocationRequestOptions;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Service adapter for Urban Airship.
 */
public class UrbanAirship extends PushServiceAdapter {

    public static final String TAG = "UrbanAirship";

    /**
     * The location update service accuracy balanced api level
     */
    public static final String ACCURACY_BALANCED = "balanced";

    /**
     * The location update service accuracy high api level
     */
    public static final String ACCURACY_HIGH = "high";

    /**
     * The location update service accuracy low api level
     */
    public static final String ACCURACY_LOW = "low";

    /**
     * The location update service accuracy minimal api level
     */
    public static final String ACCURACY_MINIMAL = "minimal";

    @Override
    protected boolean isEnabledCustomForService() {
        // The service counts as configured only when an app key is present; a null or empty key
        // both leave it off.
        return !TextUtils.isEmpty(getSettingsAppKey());
    }

    @Override
    protected void togglePush(boolean optIn) {
        if (isStarted()) {
            // Only the user notification flag changes; the push flag set in init stays on. Before
            // start-up the request is dropped, not queued.
            UAirship.shared().getPushManager().setUserNotificationsEnabled(optIn);
        }
    }

    @Override
    public void init(Context context) {
        final String appKey = getSettingsAppKey();

        // Returns quietly on a null context, a disabled adapter, a missing key, or an SDK that is
        // already flying, so takeOff runs at most once while flying.
        if (context == null || !isEnabled() || isStarted() || TextUtils.isEmpty(appKey)) {
            return;
        }

        final Context appContext = context.getApplicationContext();

        AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                .setProductionAppKey(appKey)
                .setProductionAppSecret(getSettingsAppSecret())
                .setAllowedTransports(new String[]{"gcm"})
                .setGcmSender(getSettingsGcmSender())
                .setInProduction(true)
                .setAnalyticsEnabled(true)
                .build();

        // The rest of the setup waits for the ready callback. Push settings use the airship passed
        // in, while setInitialTags and enableLocation go through isStarted and UAirship.shared().
        UAirship.takeOff(Controller.getInstance(), options, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                // Fill the global tags list with required tags for the app.
                setInitialTags();

                DefaultNotificationFactory notificationFactory =
                        new DefaultNotificationFactory(Controller.getContext());

                notificationFactory.setSmallIconId(R.drawable.notification_icon);
                notificationFactory.setLargeIcon(R.drawable.app_icon);

                PushManager pushManager = airship.getPushManager();
                // Both flags are turned on here; togglePush and isPushEnabled later work only on
                // the user notifications flag.
                pushManager.setPushEnabled(true);
                pushManager.setUserNotificationsEnabled(true);

                pushManager.setNotificationFactory(notificationFactory);

                Log.i(TAG, appContext.getString(R.string.app_name) + " Controller onCreate - App APID: "
                        + UAirship.shared().getPushManager().getChannelId());

                // Runs last, after push is set up, and does nothing unless the geo push feature is
                // on in CONFIG.
                enableLocation();
            }
        });
    }

    @Override
    public boolean isLocationFeatureEnabled() {
        return CONFIG.urbanAirshipGeoPushEnabled();
    }

    @Override
    public boolean isLocationUserEnabled() {
        // Reports the SDK's location update state, which enableLocation and disableLocation
        // switch; false before start-up.
        return isStarted() && UAirship.shared().getLocationManager().isLocationUpdatesEnabled();
    }

    @Override
    public void enableLocation() {
        if (isStarted() && isLocationFeatureEnabled()) {

            int accuracy;
            String attribute = CONFIG.urbanAirshipGeoPushAccuracy();
            // Maps the configured accuracy word to an SDK priority: "high" gives
            // PRIORITY_HIGH_ACCURACY and "minimal" gives PRIORITY_NO_POWER. Any unrecognised word
            // falls back to the balanced priority, the same as "balanced".
            switch (attribute) {
                case ACCURACY_HIGH:
                    accuracy = LocationRequestOptions.PRIORITY_HIGH_ACCURACY;
                    break;
                case ACCURACY_BALANCED:
                    accuracy = LocationRequestOptions.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
                case ACCURACY_LOW:
                    accuracy = LocationRequestOptions.PRIORITY_LOW_POWER;
                    break;
                case ACCURACY_MINIMAL:
                    accuracy = LocationRequestOptions.PRIORITY_NO_POWER;
                    break;
                default:
                    accuracy = LocationRequestOptions.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
            }

            LocationRequestOptions locationRequestOptions =
                    new LocationRequestOptions.Builder()
                            .setPriority(accuracy)
                            .setMinDistance(CONFIG.urbanAirshipGeoPushMinDistance())
                            .setMinTime(CONFIG.urbanAirshipGeoPushMinSeconds(), TimeUnit.SECONDS)
                            .create();
            // The request options are applied before updates are switched on.
            UAirship.shared().getLocationManager().setLocationRequestOptions(locationRequestOptions);
            UAirship.shared().getLocationManager().setLocationUpdatesEnabled(true);
        }
    }

    @Override
    public void disableLocation() {
        // Uses the same feature flag as enableLocation, so with geo push off in CONFIG this call
        // does not turn updates off.
        if (isStarted() && isLocationFeatureEnabled()) {
            UAirship.shared().getLocationManager().setLocationUpdatesEnabled(false);
        }
    }

    /**
     * Gets the Airship app secret.
     * @return The secret app key
     */
    private String getSettingsAppSecret() {
        return AUTH.pushNotificationAppSecret();
    }

    /**
     * Gets the Airship app key.
     * @return The app key string
     */
    private String getSettingsAppKey() {
        return AUTH.pushNotificationAppKey();
    }

    /**
     * Gets the Airship gcm sender.
     * @return The gcm sender number
     */
    private String getSettingsGcmSender() {
        return AUTH.pushNotificationGcmSender();
    }

    @Override
    public String getDevicePushId() {
        // Returns null, not an empty string, when the SDK is not running or has no push manager,
        // so callers must handle null.
        String apid = null;

        if (isStarted() && UAirship.shared() != null  && UAirship.shared().getPushManager() != null) {
            apid = UAirship.shared().getPushManager().getChannelId();
        }

        return apid;
    }

    @Override
    public boolean isStarted() {
        // Needs both the adapter's enabled flag and a flying SDK, so disabling the adapter turns
        // every guarded call into a no-op even after takeOff.
        return isEnabled() && UAirship.isFlying();
    }

    @Override
    public boolean isPushEnabled() {
        return isStarted() && UAirship.shared().getPushManager().getUserNotificationsEnabled();
    }

    @Override
    public void addTag(String tag) {
        if (isStarted()) {
            // Wraps the tag in a one-element set and reuses the read-merge-write path of addTags.
            Set<String> singleTag = new HashSet<>();
            singleTag.add(tag);
            addTags(singleTag);
        }
    }

    @Override
    public void addTags(Set<String> tagSet) {
        if (isStarted()) {
            // Errors while reading, merging or writing are logged and the tags stay as they were.
            try {
                // Read-modify-write of the full tag set. Adding a tag that is already present
                // leaves the set unchanged, because a Set ignores duplicates.
                Set<String> tags = getTags();
                tags.addAll(tagSet);
                setTags(tags);
            } catch (Throwable e) {
                android.util.Log.w(TAG, e);
            }
        }
    }

    @Override
    public void removeTag(String tag) {
        if (isStarted()) {
            Set<String> singleTag = new HashSet<>();
            singleTag.add(tag);
            removeTags(singleTag);
        }
    }

    @Override
    public void removeTags(Set<String> tagSet) {
        if (isStarted()) {
            // Same read-modify-write as addTags, and tags that are not present are ignored by
            // removeAll. No try/catch surrounds it here, so errors reach the caller.
            Set<String> tags = getTags();
            tags.removeAll(tagSet);
            setTags(tags);
        }
    }

    @Override
    protected void setTags(Set<String> tagSet) {
        if (isStarted()) {
            // The Airship tag call replaces the whole set, so tagSet must be the complete desired
            // set, not a change list. It is written at once, so that addTags and removeTags, which
            // read the set back first, see the writes made before them.
            UAirship.shared().getPushManager().setTags(new HashSet<>(tagSet));
        }
    }

    @Override
    public Set<String> getTags() {
        // Starts as an empty set, so before start-up callers get an empty set rather than null.
        Set<String> tags = new HashSet<>();
        if (isStarted()) {
            tags = UAirship.shared().getPushManager().getTags();
        }

        return tags;
    }

    @Override
    public boolean hasRichPush() {
        return true;
    }

    @Override
    public void setNamedUser(@Nullable String id) {
        // Needs both a running SDK and the named user option in CONFIG; otherwise the id is
        // dropped.
        if (isStarted() && CONFIG.urbanAirshipNamedUserEnabled()) {
            UAirship.shared().getPushManager().getNamedUser().setId(id);
        }
    }
}
