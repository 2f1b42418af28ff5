/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's receiver of Airship's broadcasts (PushManager.ACTION_*): it turns each into one of the
 * callbacks below. A received push with a notification id was shown as a notification; one
 * without (a push with no alert) is a background push.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (PushManager.ACTION_CHANNEL_UPDATED.equals(action)) {
            final String channelId = intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID);
            if (intent.getBooleanExtra(PushManager.EXTRA_ERROR, false) || channelId == null) {
                onChannelRegistrationFailed(context);
            } else {
                onChannelRegistrationSucceeded(context, channelId);
            }
        } else if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
            final PushMessage message = getPushMessage(intent);
            if (intent.hasExtra(PushManager.EXTRA_NOTIFICATION_ID)) {
                onPushReceived(context, message, intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1));
            } else {
                onBackgroundPushReceived(context, message);
            }
        } else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
            onNotificationOpened(context, getPushMessage(intent),
                    intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1));
        }
    }

    private static PushMessage getPushMessage(Intent intent) {
        final Bundle pushBundle = intent.getBundleExtra(PushManager.EXTRA_PUSH_MESSAGE_BUNDLE);
        return new PushMessage(pushBundle != null ? pushBundle : new Bundle());
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    /**
     * @return true when the receiver handled the open (started an activity)
     */
    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    /**
     * A tap on a notification's action button. This stand-in has no action buttons and never
     * calls it.
     */
    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
                                                          String buttonId, boolean isForeground);
}
