package com.selbero.azimov.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;
import com.selbero.azimov.Loader;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.PushStatusChanged;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.Set;

/**
 * The UAIntentReceiver class handles all push messages sent by Urban Airship
 */
public class UAIntentReceiver extends BaseIntentReceiver {
    private static final String EXTRA_DEEPLINK = "deeplink";
    private static final String EXTRA_URL = "url";

    public static final String TAG = "com.selbero.azimov.services.UAIntentReceiver";

    @Override
    protected void onChannelRegistrationSucceeded(@NonNull Context context, @NonNull String channelId) {
        Log.i(TAG, "Registration complete. APID:" + channelId);
    }

    @Override
    protected void onChannelRegistrationFailed(@NonNull Context context) {
        Log.w(TAG, "Registration failed");
    }

    @Override
    protected void onPushReceived(@NonNull Context context, @NonNull PushMessage pushMessage, int notificationId) {
        Log.i(TAG, "onPushReceived: " + pushMessage.getCanonicalPushId() + " - " + pushMessage.getAlert());

        onAnyPushReceived(context, pushMessage);
    }

    @Override
    protected void onBackgroundPushReceived(@NonNull Context context, @NonNull PushMessage pushMessage) {
        Log.i(TAG, "onBackgroundPushReceived: " + pushMessage.getCanonicalPushId() + " - " + pushMessage.getAlert());

        onAnyPushReceived(context, pushMessage);
    }

    /**
     * Foreground and background pushes both go through here.
     */
    private void onAnyPushReceived(Context context, PushMessage message) {

        // pushes with a rich message ID are not stored here
        if (TextUtils.isEmpty(message.getRichPushMessageId())) {
            // iterate through bundle to get optional extras
            String extraKey = null;
            String extraValue = null;
            Set<String> keys = message.getPushBundle().keySet();
            // The bundle's key order is not defined, so when both url and deeplink are present
            // either one may win.
            for (String key : keys) {
                if (EXTRA_URL.equals(key) || EXTRA_DEEPLINK.equals(key)) {
                    extraKey = key;
                    extraValue = message.getPushBundle().getString(key);
                }
            }
            // Don't save the push in the inbox if it's a deeplink
            if (!EXTRA_DEEPLINK.equals(extraKey)) {
                PersistentStorage storage = new PersistentStorage();
                storage.open(context);
                storage.addPushMessage(message.getCanonicalPushId(), message.getAlert(), PersistentStorage.PushMessageState.UNREAD, extraKey, extraValue);
                storage.close();
            }
        }

        // This is checked apart from the rich-message test, so rich pushes with a /messages
        // deeplink still sync. The deeplink is parsed as leniently as when the push is opened.
        String deeplinkDirectMessages = message.getPushBundle().getString(EXTRA_DEEPLINK);
        if (Util.hasValue(deeplinkDirectMessages)) {
            Nav nav = new Nav(Uri.parse(deeplinkDirectMessages));
            // a /messages deeplink triggers a sync of the direct messages
            if ("/messages".equals(nav.getPath())) {
                AttendeeMessagingApi.getInstance().syncDirectMessages(context);
            }
        }

        // This is posted for every push, stored or not.
        BusProvider.post(new PushStatusChanged());
    }

    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull PushMessage message, int notificationId) {
        Log.i(TAG, "User clicked notification. Message: " + message.toString());

        Intent intent = new Intent(context, Loader.getLoaderClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // There is a deeplink so we use its value
        // otherwise point to the rich push with this push id
        Uri nav;
        if(message.getPushBundle().containsKey(EXTRA_DEEPLINK)){
            nav = Uri.parse(message.getPushBundle().getString(EXTRA_DEEPLINK));
        }else{
            // The canonical push id matches the id stored with the inbox message.
            Nav push = new Nav("/richpush");
            push.setSerial(message.getCanonicalPushId());
            nav = push.toUri();
        }
        intent.putExtra("navigation", nav);

        context.startActivity(intent);
        // Returning true marks the open as handled here.
        return true;
    }

    @Override
    protected boolean onNotificationActionOpened(@NonNull Context context, @NonNull PushMessage message, int notificationId, @NonNull String actionId, boolean isForeground) {
        return false;
    }
}
