package com.selbero.azimov.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Helpers for the map overlays.
 */
public class MapUtil {

    /**
     * The file endings of a map that is one picture rather than a package of tiles
     */
    private static final String[] IMAGE_ENDINGS = {".png", ".jpg", ".jpeg", ".gif"};

    /**
     * @param url a map region's overlay url; may be null
     * @return true when the url is an image file (its path ends with .png, .jpg, .jpeg or .gif)
     */
    public static boolean isImageMap(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        final String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        final String lowerPath = path.toLowerCase(Locale.US);
        for (String ending : IMAGE_ENDINGS) {
            if (lowerPath.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }
}
