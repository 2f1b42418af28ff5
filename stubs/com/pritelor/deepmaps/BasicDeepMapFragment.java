/*
 * Plain stand-in for the indoor map renderer library (com.pritelor.deepmaps), which is not
 * served: the full-screen indoor map screen, showing the library's stand-in MapView.
 */
package com.pritelor.deepmaps;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.enums.MapMode;

/**
 * The full-screen indoor map. It selects a room given by the argument "geo_id", or by the
 * parameter "geo_id" of the "navigation" route, and shows the route's "time" (milliseconds) on the
 * map.
 */
public class BasicDeepMapFragment extends Fragment {

    private static final String ARG_GEO_ID = "geo_id";
    private static final String ARG_NAVIGATION = "navigation";
    private static final String PARAM_GEO_ID = "geo_id";
    private static final String PARAM_TIME = "time";

    public BasicDeepMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MapView mapView = MapView.getInstance(MapMode.deepMap);
        if (mapView.getParent() != null) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
        mapView.setPanEnabled(true);

        final Bundle args = getArguments();
        final Uri navigation = args != null ? (Uri) args.getParcelable(ARG_NAVIGATION) : null;
        int geoId = args != null ? args.getInt(ARG_GEO_ID) : 0;
        if (geoId == 0 && navigation != null) {
            geoId = parseInt(navigation.getQueryParameter(PARAM_GEO_ID));
        }
        if (navigation != null) {
            final long time = parseLong(navigation.getQueryParameter(PARAM_TIME));
            if (time > 0) {
                // the map's time is in seconds
                mapView.setActiveTime(time / 1000);
            }
        }

        final int selectedGeoId = geoId;
        if (selectedGeoId != 0) {
            mapView.setReadyDelegateOrRun(new Runnable() {
                @Override
                public void run() {
                    mapView.moveToAndSelect(selectedGeoId);
                }
            });
        }
        return mapView;
    }

    private static int parseInt(String value) {
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    private static long parseLong(String value) {
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }
}
