/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship.push;

import android.util.Log;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Push settings of the device. Turning push on registers the channel: the stand-in makes the
 * channel id there, once, since there is no server to ask.
 */
public class PushManager {

    private static final String TAG = "PushManager";

    private boolean mPushEnabled;

    private boolean mUserNotificationsEnabled;

    private String mChannelId;

    private final Set<String> mTags = new HashSet<>();

    private final NamedUser mNamedUser = new NamedUser();

    private DefaultNotificationFactory mNotificationFactory;

    public synchronized void setPushEnabled(boolean enabled) {
        mPushEnabled = enabled;
        if (enabled && mChannelId == null) {
            mChannelId = UUID.randomUUID().toString();
            Log.i(TAG, "Channel registered: " + mChannelId);
        }
    }

    public synchronized void setUserNotificationsEnabled(boolean enabled) {
        mUserNotificationsEnabled = enabled;
    }

    public synchronized boolean getUserNotificationsEnabled() {
        return mUserNotificationsEnabled;
    }

    public synchronized void setNotificationFactory(DefaultNotificationFactory factory) {
        mNotificationFactory = factory;
    }

    /**
     * @return the channel id, or null until push was turned on
     */
    public synchronized String getChannelId() {
        return mChannelId;
    }

    /**
     * Replaces the whole tag set of the channel.
     */
    public synchronized void setTags(Set<String> tags) {
        mTags.clear();
        mTags.addAll(tags);
    }

    /**
     * @return a copy of the channel's tags, which the caller may change
     */
    public synchronized Set<String> getTags() {
        return new HashSet<>(mTags);
    }

    public NamedUser getNamedUser() {
        return mNamedUser;
    }
}
