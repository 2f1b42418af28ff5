/*
 * Plain stand-in for the Urban Airship SDK (com.urbanairship), which is not served. It keeps the
 * push, tag, named user and location settings in memory and talks to no server.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;

/**
 * The Airship instance of the process, made by takeOff.
 */
public class UAirship {

    private static final String TAG = "UAirship";

    private static UAirship sAirship;

    private static volatile boolean sFlying;

    private static Context sApplicationContext;

    private final AirshipConfigOptions mOptions;

    private final PushManager mPushManager = new PushManager();

    private final UALocationManager mLocationManager = new UALocationManager();

    /**
     * Called once Airship is ready to use.
     */
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private UAirship(AirshipConfigOptions options) {
        mOptions = options;
    }

    /**
     * Makes the shared instance and calls the callback (null allowed) with it, on this thread. A
     * second takeOff is ignored, as in the SDK.
     */
    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback readyCallback) {
        final UAirship airship;
        synchronized (UAirship.class) {
            if (sFlying) {
                Log.e(TAG, "You can only call takeOff() once.");
                return;
            }
            sApplicationContext = application.getApplicationContext();
            sAirship = new UAirship(options);
            sFlying = true;
            airship = sAirship;
        }
        Log.i(TAG, "Airship taking off, app key " + options.productionAppKey);
        if (readyCallback != null) {
            readyCallback.onAirshipReady(airship);
        }
    }

    /**
     * @return the context of the application that took off, or null before takeOff
     */
    public static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }

    public static boolean isFlying() {
        return sFlying;
    }

    /**
     * @throws IllegalStateException before takeOff
     */
    public static synchronized UAirship shared() {
        if (sAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sAirship;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public UALocationManager getLocationManager() {
        return mLocationManager;
    }
}
