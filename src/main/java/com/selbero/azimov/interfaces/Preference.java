package com.selbero.azimov.interfaces;

import android.content.SharedPreferences;

/**
 * A store of preferences: the sync settings and the external account values (Sync).
 */
public interface Preference {

    boolean contains(String key);

    String get(String key, String defValue);

    boolean get(String key, boolean defValue);

    void put(String key, String value);

    void put(String key, boolean value);

    void remove(String key);

    SharedPreferences getSharedPrefs();
}
