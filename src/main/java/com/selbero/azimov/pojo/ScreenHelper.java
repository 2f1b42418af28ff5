package com.selbero.azimov.pojo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen-related values worked out from the open event database, cached by name.
 */
public class ScreenHelper {

    private static final Map<String, Object> sValues = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Drops the cached values, which belong to the previous database.
     */
    public static void clear() {
        sValues.clear();
    }
}
