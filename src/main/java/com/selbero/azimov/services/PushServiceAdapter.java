package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.pojo.Nav;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The push service of the app (Urban Airship), and the tags it keeps for the device: the current
 * pid ("pid/&lt;pid&gt;") and the user's roles ("role/&lt;role&gt;").
 * Controller.onCreate starts it with {@link #init(Context)}.
 */
public abstract class PushServiceAdapter {

    private static final String TAG_PREFIX_PID = "pid/";

    private static final String TAG_PREFIX_ROLE = "role/";

    /** The tags a /tag_urban_airship link adds, comma-separated */
    private static final String PARAM_ADD = "add";

    /** The tags a /tag_urban_airship link removes, comma-separated */
    private static final String PARAM_REMOVE = "remove";

    private static PushServiceAdapter sInstance;

    public static synchronized PushServiceAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new UrbanAirship();
        }
        return sInstance;
    }

    /**
     * @return true if the service may run (it is configured for this app)
     */
    public boolean isEnabled() {
        return isEnabledCustomForService();
    }

    /**
     * @return true if push can be switched on and off here: the service is configured and started
     */
    public boolean isFeatureEnabled() {
        return isStarted();
    }

    /**
     * Switches the user's push notifications on or off (the settings row).
     */
    public void optInPushNotifications(boolean optIn) {
        togglePush(optIn);
    }

    /**
     * Sets the tags every device has, once the service is ready.
     */
    public void setInitialTags() {
        updatePid();
    }

    /**
     * Replaces the pid tag with the one of the current pid.
     */
    public void updatePid() {
        Set<String> tags = new HashSet<>(getTags());
        for (Iterator<String> it = tags.iterator(); it.hasNext(); ) {
            if (it.next().startsWith(TAG_PREFIX_PID)) {
                it.remove();
            }
        }
        tags.add(TAG_PREFIX_PID + Model.getPid());
        setTags(tags);
    }

    /**
     * Tags the device with a role of the user.
     */
    public void addRoleTag(String role) {
        addTag(TAG_PREFIX_ROLE + role);
    }

    /**
     * Changes the tags as a /tag_urban_airship link says, e.g.
     * "/tag_urban_airship?add=vip,hall_a&amp;remove=hall_b". The tags are written in one go.
     */
    public void changeTags(Nav nav) {
        Set<String> tags = new HashSet<>(getTags());
        tags.addAll(splitTags(nav.toUri().getQueryParameter(PARAM_ADD)));
        tags.removeAll(splitTags(nav.toUri().getQueryParameter(PARAM_REMOVE)));
        setTags(tags);
    }

    private static Set<String> splitTags(String csv) {
        Set<String> tags = new HashSet<>();
        if (!TextUtils.isEmpty(csv)) {
            for (String tag : csv.split(",")) {
                if (!TextUtils.isEmpty(tag.trim())) {
                    tags.add(tag.trim());
                }
            }
        }
        return tags;
    }

    protected abstract boolean isEnabledCustomForService();

    protected abstract void togglePush(boolean optIn);

    public abstract void init(Context context);

    public abstract boolean isLocationFeatureEnabled();

    public abstract boolean isLocationUserEnabled();

    public abstract void enableLocation();

    public abstract void disableLocation();

    /**
     * @return the push id of this device, or null
     */
    public abstract String getDevicePushId();

    public abstract boolean isStarted();

    public abstract boolean isPushEnabled();

    public abstract void addTag(String tag);

    public abstract void addTags(Set<String> tagSet);

    public abstract void removeTag(String tag);

    public abstract void removeTags(Set<String> tagSet);

    /**
     * Replaces all the tags of the device.
     */
    protected abstract void setTags(Set<String> tagSet);

    public abstract Set<String> getTags();

    public abstract boolean hasRichPush();

    public abstract void setNamedUser(@Nullable String id);
}
