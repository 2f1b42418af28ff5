/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Push settings of the device. Turning push on registers the channel: the stand-in makes the
 * channel id there, once, since there is no server to ask, and broadcasts it as Airship does.
 * The broadcasts below reach the app's BaseIntentReceiver; a push "arrives" when one of them is
 * sent with the push's extras in EXTRA_PUSH_MESSAGE_BUNDLE.
 */
public class PushManager {

    private static final String TAG = "PushManager";

    /** A push arrived; with EXTRA_NOTIFICATION_ID when it was shown as a notification */
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";

    /** The user tapped a push's notification */
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";

    /** The channel registered (EXTRA_CHANNEL_ID) or failed to (EXTRA_ERROR) */
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";

    /** The push's extras (a Bundle), read as a PushMessage */
    public static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";

    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";

    public static final String EXTRA_ERROR = "com.urbanairship.push.EXTRA_ERROR";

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
            final Context context = UAirship.getApplicationContext();
            context.sendBroadcast(new Intent(ACTION_CHANNEL_UPDATED)
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_CHANNEL_ID, mChannelId));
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
