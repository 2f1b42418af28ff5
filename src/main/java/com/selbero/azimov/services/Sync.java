package com.selbero.azimov.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The stores of the sync (login) state: the session of each pid (token, refresh token, expiry,
 * permissions, profile flags), the sync settings and the external account values.
 */
public class Sync {

    private static final String TAG = "Sync";

    /**
     * The request header that carries the session token
     */
    public static final String HEADER_TOKEN = "X-EB-Token";

    private static Store sPreference;

    private static Store sExtPreferences;

    /**
     * A preferences store of its own file.
     */
    public static class Store extends PrefsGlobal implements Preference {
        Store(String fileName) {
            super(fileName);
        }
    }

    /**
     * @return the sync settings (analytics opt-outs, ...)
     */
    public static synchronized Store getPreference() {
        if (sPreference == null) {
            sPreference = new Store("sync_prefs");
        }
        return sPreference;
    }

    /**
     * @return the values of the external account (credentials, profile name and pictures)
     */
    public static synchronized Store getExtPreferences() {
        if (sExtPreferences == null) {
            sExtPreferences = new Store("sync_ext_prefs");
        }
        return sExtPreferences;
    }

    /**
     * @return the session preferences of the pid; each pid holds its own token
     */
    public static SharedPreferences getSharedPrefs(Context context, String pid) {
        return context.getSharedPreferences("sync_prefs_" + pid, Context.MODE_PRIVATE);
    }

    /**
     * @return the session token of the current pid, or null
     */
    public static String getToken() {
        return getToken(Model.getPid());
    }

    /**
     * @return the session token of the pid, or null
     */
    public static String getToken(String pid) {
        return getSharedPrefs(Controller.getContext(), pid).getString("Sync_token", null);
    }

    /**
     * @return the refresh token of the pid, or null
     */
    public static String getRefreshToken(Context context, String pid) {
        return getSharedPrefs(context, pid).getString("Sync_refresh_token", null);
    }

    /**
     * @return when the session token of the current pid expires (ms since the epoch), or -1 if
     * unknown
     */
    public static long getExternalTokenExpire() {
        return getSharedPrefs(Controller.getContext(), Model.getPid())
                .getLong("Sync_token_expires", -1L);
    }

    /**
     * @return the permissions of the user of the current pid; empty when none are stored
     */
    public static List<String> getPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        String stored = getSharedPrefs(context, Model.getPid())
                .getString("Sync_user_permissions", null);
        if (!TextUtils.isEmpty(stored)) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    permissions.add(array.getString(i));
                }
            } catch (JSONException e) {
                Log.e(TAG, "getPermissions", e);
            }
        }
        return permissions;
    }

    /**
     * Saves whether the user of the current pid is hidden from the attendee list.
     */
    public static void setHasAttendeeListOptOut(boolean optOut) {
        getSharedPrefs(Controller.getContext(), Model.getPid()).edit()
                .putBoolean("Sync_user_attendee_list_opt_out", optOut)
                .apply();
    }
}
