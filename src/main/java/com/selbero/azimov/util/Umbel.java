package com.selbero.azimov.util;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Audience tagging (the Umbel audience service). This build sends the tags nowhere: it keeps the
 * tags given during this run and logs each one.
 */
public class Umbel {
    private static final String TAG = "Umbel";

    private static Umbel sInstance;

    private final Set<String> mTags = new LinkedHashSet<>();

    private Umbel() {
    }

    public static synchronized Umbel getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Umbel();
        }
        return sInstance;
    }

    /**
     * Tags the user with the given labels, e.g. {"Apps", "Go"} for an app start.
     */
    public void tag(String[] tags) {
        if (tags == null) {
            return;
        }
        synchronized (mTags) {
            mTags.addAll(Arrays.asList(tags));
        }
        Log.i(TAG, "tag " + Arrays.toString(tags));
    }
}
