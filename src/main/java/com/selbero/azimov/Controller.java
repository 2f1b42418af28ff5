package com.selbero.azimov;

import android.app.Application;
import android.content.Context;

import com.selbero.azimov.services.PushServiceAdapter;

/**
 * The application, named in the manifest: keeps the application context for the code that has no
 * other.
 */
public class Controller extends Application {
    private static Controller sInstance;
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sContext = getApplicationContext();

        // Push notifications register with the push service (when it has an app key)
        PushServiceAdapter.getInstance().init(this);
    }

    public static Controller getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sContext;
    }
}
