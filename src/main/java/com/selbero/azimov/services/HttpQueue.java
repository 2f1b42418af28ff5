package com.selbero.azimov.services;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs network tasks on background threads. When every thread is busy, waiting tasks are taken
 * by priority, then in the order they were created.
 */
public class HttpQueue {

    private static final int POOL_SIZE = 4;

    private static final long KEEP_ALIVE_SEC = 30L;

    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
            POOL_SIZE,
            POOL_SIZE,
            KEEP_ALIVE_SEC,
            TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(),
            new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger();

                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "HttpQueue-" + mCount.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });

    static {
        sExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues the task; its run() is called on a background thread.
     *
     * @param task the task to run
     */
    public static void addTask(Task task) {
        sExecutor.execute(task);
    }
}
