/*
 * Runs submitted tasks one at a time on a single background thread, shared through a lazily
 * created singleton. With one core and one maximum thread and an unbounded LinkedBlockingQueue,
 * tasks wait in FIFO order and are not rejected for lack of room. The keep-alive does not end the
 * core thread unless core timeout is turned on.
 */
package com.selbero.azimov.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {
    private static final int CORE_SIZE = 1;
    private static final int MAX_SIZE = 1;
    private static final long KEEP_ALIVE_SEC = 5L;

    private static ThreadManager sInstance;

    private final ExecutorService mExecutor = new ThreadPoolExecutor(
            CORE_SIZE,
            MAX_SIZE,
            KEEP_ALIVE_SEC,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    
    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadManager();
        }
        return sInstance;
    }

    public ExecutorService getExecutor() {
        return mExecutor;
    }

    public void run(final Runnable runnable) {
        mExecutor.submit(runnable);
    }
}
