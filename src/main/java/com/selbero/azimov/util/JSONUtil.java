package com.selbero.azimov.util;

import org.json.JSONArray;

/**
 * Class contains different JSON util functions: search in JSONArray, fetch the first elem of JSONArray
 */
public class JSONUtil {

    /**
     * Compares string forms, so a numeric element 5 matches "5". A null key or array gives false.
     */
    public static boolean jsonContains(String key, JSONArray array) {
        if (key != null && array != null) {
            for (int i = 0; i < array.length(); i++) {

                String value = array.optString(i);
                if (key.equals(value)) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Returns null for a null or empty array, otherwise the first element as a string.
     */
    public static String getFirstElement(JSONArray array) {
        String element = null;
        if (array != null && array.length() > 0) {
            element = array.optString(0, null);
        }
        return element;
    }
}
