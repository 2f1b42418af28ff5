package com.selbero.azimov.util;

import org.json.JSONArray;

/**
 * Class contains different JSON util functions: search in JSONArray, fetch the first elem of JSONArray
 */
public class JSONUtil {

    /**
     * Compares string forms, so a numeric element 5 matches "5". A null key or array gives false.
     */
    public static boolean jsonContains(String key, JSONArray dbJson) {
        boolean found = false;
        if (key != null && dbJson != null) {
            for (int i = 0; i < dbJson.length(); i++) {

                String value = dbJson.optString(i);
                if (key.equals(value)) {
                    return true;
                }

            }
        }

        return found;
    }

    /**
     * Returns null for a null or empty array, otherwise the first element as a string.
     */
    public static String getFirstElement(JSONArray dbAnswer) {
        String element = null;
        if (dbAnswer != null && dbAnswer.length() > 0) {
            element = dbAnswer.optString(0, null);
        }
        return element;
    }
}
