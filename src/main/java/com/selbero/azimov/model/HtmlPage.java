package com.selbero.azimov.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Html pages of the event database, cached by serial.
 */
public class HtmlPage {

    /**
     * Page contents by serial
     */
    private static final Map<Long, String> sCache = Collections.synchronizedMap(new HashMap<Long, String>());

    /**
     * Drops the cached pages, which belong to the previous database.
     */
    public static void clearCache() {
        sCache.clear();
    }
}
