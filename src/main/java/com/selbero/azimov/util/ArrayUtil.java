package com.selbero.azimov.util;

import android.text.TextUtils;

/**
 * Array helpers
 */
public class ArrayUtil {

    /**
     * @return true if the array holds a string equal to the value
     */
    public static boolean contains(String[] array, String value) {
        for (String item : array) {
            if (TextUtils.equals(item, value)) {
                return true;
            }
        }
        return false;
    }
}
