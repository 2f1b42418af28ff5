package com.selbero.azimov.model.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's event bus. Events posted from any thread are delivered on the main thread.
 */
public class BusProvider {

    private static final Bus sBus = new MainThreadBus();

    public static Bus getInstance() {
        return sBus;
    }

    public static void register(Object object) {
        sBus.register(object);
    }

    /**
     * Unregisters the object. An object that is not registered is left as it is: the Loader
     * unregisters both when it moves on and in onDestroy.
     */
    public static void unregister(Object object) {
        try {
            sBus.unregister(object);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    public static void post(Object event) {
        sBus.post(event);
    }

    /**
     * A bus that hands posts made off the main thread to the main thread.
     */
    private static class MainThreadBus extends Bus {

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
