package com.pritelor.core.model;

import com.pritelor.core.log.LogTracker;

/**
 * The product this build is: the hooks that the core calls where a product may differ.
 */
public class Product {
    private static Product sInstance;

    private final LogTracker mLogTracker = new LogTracker();

    public static synchronized Product getInstance() {
        if (sInstance == null) {
            sInstance = new Product();
        }
        return sInstance;
    }

    public LogTracker getLogTracker() {
        return mLogTracker;
    }
}
