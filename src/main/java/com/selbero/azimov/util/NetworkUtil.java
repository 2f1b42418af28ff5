package com.selbero.azimov.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.alert.AlertUtil;

/**
 * The state of the network, from the ConnectivityManager.
 */
public class NetworkUtil {

    private static final String PREF_EB_API_HMAC_KEY = "Sync_eb_api_hmac_key";

    /**
     * @return true if the active network is connected
     */
    public static boolean isInternetConnected() {
        NetworkInfo info = getActiveNetworkInfo(Controller.getContext());
        return info != null && info.isConnected();
    }

    /**
     * @return true if the active network is connected; otherwise tells the user there is no
     * connection and returns false
     */
    public static boolean internetConnectedOrAlert() {
        if (isInternetConnected()) {
            return true;
        }
        AlertUtil.getPopupAlert().text(R.string.internet_connection_error).show();
        return false;
    }

    /**
     * @return true if the active network is a connected Wi-Fi network
     */
    public static boolean isWifiNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Keeps the key the API gave for signing requests.
     */
    public static void saveEbApiHmacKey(String hmacKey) {
        Sync.getPreference().put(PREF_EB_API_HMAC_KEY, hmacKey);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
