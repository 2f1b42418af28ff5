/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship.push.notifications;

import android.content.Context;

/**
 * The icons that push notifications are shown with.
 */
public class DefaultNotificationFactory {

    private final Context mContext;

    private int mSmallIconId;

    private int mLargeIcon;

    public DefaultNotificationFactory(Context context) {
        mContext = context;
    }

    public void setSmallIconId(int smallIconId) {
        mSmallIconId = smallIconId;
    }

    public void setLargeIcon(int largeIcon) {
        mLargeIcon = largeIcon;
    }
}
