package com.selbero.azimov.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.pojo.Nav;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for passing a {@link Nav} around, and the route table: which screen serves a route.
 */
public class NavUtil {
    private static final String TAG = "NavUtil";

    /** The details of one object; the Nav carries its type and serial */
    public static final String ROUTE_DETAILS = "/details";

    /** An in-app alert; the Nav carries its title, message and link */
    public static final String ROUTE_ALERT = "/alert";

    /** The prefix of a venue category's route, followed by the category serial */
    public static final String ROUTE_CATEGORY = "/category/";

    /** The fragments of the package, named by the routes */
    private static final String FRAGMENTS = "com.selbero.azimov.fragments.";

    /**
     * The screen class of each route: a path, or a path prefix ending in "/"
     */
    private static final Map<String, String> sRoutes = new LinkedHashMap<>();

    static {
        sRoutes.put("/venues", FRAGMENTS + "VenueList_F");
        sRoutes.put("/venue_category", FRAGMENTS + "VenueCategoryList_F");
        sRoutes.put(ROUTE_CATEGORY, FRAGMENTS + "VenueList_F");
        sRoutes.put("/action_links", FRAGMENTS + "ActionLinks_F");
        sRoutes.put("/map", FRAGMENTS + "Places_GMap_Activity_Fragment");
        sRoutes.put("/venue_map", FRAGMENTS + "DetailMapFragment");
        sRoutes.put(ROUTE_DETAILS, FRAGMENTS + "DataObjectDetails_F");
        sRoutes.put("/video", FRAGMENTS + "VideoPlayer_F");
        sRoutes.put("/favorite", FRAGMENTS + "FavoriteList_F");
        sRoutes.put("/tags_selection", FRAGMENTS + "TagsSelection_F");
        sRoutes.put(ROUTE_ALERT, FRAGMENTS + "Alert_F");
        sRoutes.put("/beacon_debug", "com.selbero.azimov.beacons.BeaconDebug_Fragment");
        sRoutes.put("/deepmap", "com.pritelor.deepmaps.BasicDeepMapFragment");
        sRoutes.put("/arcgis_map", "com.pritelor.arcgismaps.ArcGisMap_F");
        sRoutes.put("/settings", FRAGMENTS + "Settings_Fragment");
        sRoutes.put("/richpush", FRAGMENTS + "PushMessageList_Fragment");
        sRoutes.put("/my_profile", FRAGMENTS + "MyProfile_Fragment");
        sRoutes.put("/logout", FRAGMENTS + "LogoutMultiEvent_Fragment");
        sRoutes.put("/debug", "com.pritelor.core.fragment.Debug_Fragment");
        sRoutes.put("/psn", FRAGMENTS + "Private_Social_Network_Fragment");
        sRoutes.put("/psn_post", FRAGMENTS + "Private_Social_Network_Message_Post_Fragment");
        sRoutes.put("/messages", FRAGMENTS + "MessageList_F");
        sRoutes.put("/feedback", FRAGMENTS + "FeedbackList_F");
        sRoutes.put("/matches", FRAGMENTS + "Matches_F");
        sRoutes.put("/interstitial", FRAGMENTS + "Interstitial_Image_Fragment");
    }

    /**
     * The screen class of a route whose Nav carries a serial, where it is not the route's own
     */
    private static final Map<String, String> sSerialRoutes = new LinkedHashMap<>();

    static {
        sSerialRoutes.put("/messages", FRAGMENTS + "DirectMessageConversation_Fragment");
    }

    /**
     * Puts the nav's Uri in the bundle under "navigation", where the fragments read it.
     */
    public static void insertNavToBundle(Nav nav, Bundle bundle) {
        bundle.putParcelable(Constants.NAVIGATION, nav.toUri());
    }

    /**
     * @return the class name of the screen that serves the route's path, or null when no route
     * matches
     */
    public static String getRouteClassName(String path) {
        if (path == null) {
            return null;
        }
        for (Map.Entry<String, String> route : sRoutes.entrySet()) {
            final String key = route.getKey();
            if (key.endsWith("/") ? path.startsWith(key) : path.equals(key)) {
                return route.getValue();
            }
        }
        return null;
    }

    /**
     * Builds the screen of the route, with the nav in its arguments.
     *
     * @return the fragment, or null when no route matches or its screen is not in the app
     */
    public static Fragment getFragment(Nav nav) {
        final String serialRoute = nav.getSerial() != null ? sSerialRoutes.get(nav.getPath()) : null;
        final String className = serialRoute != null ? serialRoute : getRouteClassName(nav.getPath());
        if (className == null) {
            Log.e(TAG, "No route for " + nav);
            return null;
        }
        final Class<? extends Fragment> fragmentClass;
        try {
            fragmentClass = Class.forName(className).asSubclass(Fragment.class);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "No screen " + className + " for " + nav);
            return null;
        }
        final Fragment fragment = Util.getFragmentFromString(className, fragmentClass);
        if (fragment != null) {
            final Bundle args = new Bundle();
            insertNavToBundle(nav, args);
            fragment.setArguments(args);
        }
        return fragment;
    }
}
