/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship.push;

import android.os.Bundle;

/**
 * A push as it arrived: the bundle of its extras. Airship's own values sit under the EXTRA_* keys;
 * any other key is an extra the sender added (such as "url" or "deeplink").
 */
public class PushMessage {

    /** The notification text */
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    /** The push id that stays the same for every device the push went to */
    public static final String EXTRA_CANONICAL_PUSH_ID = "com.urbanairship.push.CANONICAL_PUSH_ID";

    /** The id of the rich (message center) message that goes with the push */
    public static final String EXTRA_RICH_PUSH_ID = "_uamid";

    private final Bundle mPushBundle;

    public PushMessage(Bundle pushBundle) {
        mPushBundle = pushBundle;
    }

    public String getCanonicalPushId() {
        return mPushBundle.getString(EXTRA_CANONICAL_PUSH_ID);
    }

    /**
     * @return the notification text, or null for a push without one
     */
    public String getAlert() {
        return mPushBundle.getString(EXTRA_ALERT);
    }

    /**
     * @return the rich message id, or null for a push without a rich message
     */
    public String getRichPushMessageId() {
        return mPushBundle.getString(EXTRA_RICH_PUSH_ID);
    }

    public Bundle getPushBundle() {
        return mPushBundle;
    }

    @Override
    public String toString() {
        return "PushMessage{" + mPushBundle + "}";
    }
}
