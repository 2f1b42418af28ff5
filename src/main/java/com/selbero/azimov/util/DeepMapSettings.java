package com.selbero.azimov.util;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.interfaces.InterfaceRegion;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.DeepMapRegion;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.OnlyDeepMapRegion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep Map Settings from the app config
 */
public class DeepMapSettings {
    /**
     * Loaded by name in haveArcGisMaps(); whether the ArcGIS implementation is present is decided
     * by this class being on the classpath.
     */
    public static final String ARC_GIS_MAP_CLASS_NAME = "com.pritelor.arcgismaps.ArcGisMap_F";
    private static final String TAG = DeepMapSettings.class.toString();
    /**
     * Instance of deepmap settings
     */
    private static DeepMapSettings sDeepMapSettings;
    /**
     * Is deep maps feature enabled!
     */
    private boolean enabled = false;
    /**
     * Whether or not routing is enabled for deep maps
     */
    private boolean routingEnable = false;
    /**
     * Default tilt, scale, zoom, enabled user tilt settings
     */
    private int default3DRotationDegrees, defaultOutScale, defaultOutZoom;
    private boolean enableUserTilt = true;
    /**
     * These field defaults (ground floor 5, user tilt on) hold only when there is no deep map
     * config. With a config, a missing key reads as 0 or false through optInt.
     */
    private int groundFloor = 5, startFloorLevel;
    /**
     * Show room polygon - even when user out of insiders
     */
    private int showRoomDistance;
    /**
     * Hide deep map if distance between user and place
     */
    private int hideRoomDistance;

    /**
     * regions
     */
    private List<InterfaceRegion> regionsList;

    /**
     * Whether or not the find me feature is enabled
     */
    private boolean findMeEnabled;

    /**
     * Whether or not show the find me feature only in places where we have beacons.
     */
    private boolean showFindMeOnlyWithBeacons;

    /**
     * Version of the deep map
     */
    private int version;

    //Visibility layers!
    private static final String PREF_DEEP_MAP_VERSION = "pref_deep_map_version";
    private static final String JSON_VALUE = "value";
    private static final String JSON_SUBTYPE = "subtype";
    private static final String JSON_TYPE = "type";


    /**
     * Keyed by type. Each pair is (subtype, distance) in config order, and a subtype of -1 matches
     * any subtype.
     */
    private SparseArray<List<Pair<Integer, Integer>>> typeVisibilityMap = new SparseArray<List<Pair<Integer, Integer>>>();
    private SparseArray<Integer> labelVisibilityMap = new SparseArray<Integer>();

    private static final Integer DEFAULT_DISTANCE = 6000;
    private boolean canSwitchToGmap;

    /**
     * Time frame for the find me service - in seconds
     */
    private int findMeTimeFrameSec;

    /**
     * Location update interval (for find me service) - in seconds
     */
    private int findMeTimeIntervalSec;

    /**
     * Location radius of the location updates
     */
    private int locationRadius;

    /**
     * Constructor.
     */
    private DeepMapSettings() {
        String configDeepMap = CONFIG.deepMap();

        regionsList = new ArrayList<InterfaceRegion>();

        // With no config at all, enabled depends only on the ArcGIS class being loadable, and the
        // only region is an OnlyDeepMapRegion with an empty name.
        if (!TextUtils.isEmpty(configDeepMap)) {

            try {
                JSONObject deepMapConfigObj = new JSONObject(configDeepMap);

                enabled = deepMapConfigObj.optInt("enabled") == 1;
                // Turning the flag on in config is not enough; the deep map columns must also
                // exist.
                enabled &= MapRegion.areDeepMapColumnsPresent();

                this.routingEnable = deepMapConfigObj.optInt("routingEnabled") == 1;
                this.enableUserTilt = deepMapConfigObj.optInt("enableUserTilt") == 1;

                this.groundFloor = deepMapConfigObj.optInt("groundFloor");
                this.startFloorLevel = deepMapConfigObj.optInt("startFloorLevel");
                // Only a negative value falls back. For example, startFloorLevel -1 with
                // groundFloor 3 gives 3, while a missing key gives 0 and stays 0.
                if (startFloorLevel < 0) {
                    startFloorLevel = groundFloor;
                }


                this.default3DRotationDegrees = deepMapConfigObj.optInt("default3DRotationDegrees");
                this.defaultOutScale = deepMapConfigObj.optInt("defaultOutScale");
                this.defaultOutZoom = deepMapConfigObj.optInt("defaultOutZoom");
                // The 4000 and 5000 defaults apply only when the key is absent or not numeric.
                this.showRoomDistance = deepMapConfigObj.optInt("showRoomDistance_android", 4000);
                this.hideRoomDistance = deepMapConfigObj.optInt("hideRoomDistance_android", 5000);

                JSONArray regions = deepMapConfigObj.optJSONArray("regions");

                this.findMeEnabled = deepMapConfigObj.optInt("findMeEnabled", 0) == 1;
                this.showFindMeOnlyWithBeacons = deepMapConfigObj.optInt("showFindMeOnlyWithBeacons", 0) == 1;
                this.version = deepMapConfigObj.optInt("version");
                this.findMeTimeFrameSec = deepMapConfigObj.optInt("findMeTimeFrame", 300);
                this.findMeTimeIntervalSec = deepMapConfigObj.optInt("findMeTimeInterval", 30);
                this.locationRadius = deepMapConfigObj.optInt("locationRadius", 50);


                JSONObject visibilityLabel = deepMapConfigObj.optJSONObject("visibilityLabel");
                if (visibilityLabel != null) {

                    // Keys and values must be integer strings. A NumberFormatException is not
                    // caught by the JSONException handler and leaves the constructor.
                    Iterator<String> iter = visibilityLabel.keys();
                    while (iter.hasNext()) {
                        String keyString = iter.next();
                        int key = Integer.parseInt(keyString);
                        int value = Integer.parseInt(visibilityLabel.getString(keyString));
                        labelVisibilityMap.put(key, value);
                    }
                }

                // A missing or empty visibilityLabel gives labels 0, 2 and 5 a distance of 6000
                // each.
                if (labelVisibilityMap.size() == 0) {
                    labelVisibilityMap.put(0, DEFAULT_DISTANCE);
                    labelVisibilityMap.put(2, DEFAULT_DISTANCE);
                    labelVisibilityMap.put(5, DEFAULT_DISTANCE);
                }

                // Only a non-empty regions array allows switching to Google Maps.
                if (regions != null && regions.length() > 0) {
                    this.canSwitchToGmap = true;
                }
                // A missing regions array yields one OnlyDeepMapRegion, while an empty array
                // yields no regions. If the config is not valid JSON, the catch leaves every field
                // at its declared default and the region list empty.
                initRegionList(regions);
                initTypeMap();
            } catch (JSONException e) {
                Log.e(TAG, "DeepMapSettings", e);
            }
        } else {
            this.enabled = haveArcGisMaps();
            initRegionList(null);
        }
    }

    /**
     * Class.forName throws rather than returning null, so this is true exactly when the class can
     * be loaded.
     */
    private boolean haveArcGisMaps() {
        try {
            if (Class.forName(ARC_GIS_MAP_CLASS_NAME) != null) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            //! The class is not available no problem keep going
        }
        return false;
    }

    /**
     * CONFIG.deepMapShowTypes() must not return null. Entries missing type or value are logged and
     * skipped, and a missing subtype is stored as -1.
     */
    private void initTypeMap() {
        JSONArray typeJSON = CONFIG.deepMapShowTypes();
        for (int i = 0; i < typeJSON.length(); i++) {
            try {
                JSONObject data = typeJSON.getJSONObject(i);
                int type = data.getInt(JSON_TYPE);
                List<Pair<Integer, Integer>> pairs = typeVisibilityMap.get(type);
                if (pairs == null) {
                    pairs = new ArrayList<Pair<Integer, Integer>>();
                    typeVisibilityMap.put(type, pairs);

                }
                pairs.add(new Pair<Integer, Integer>(data.optInt(JSON_SUBTYPE, -1), data.getInt(JSON_VALUE)));

            } catch (JSONException e) {
                Log.e(this, "JSON ERROR", e);
            }
        }
    }

    public boolean isFindMeEnabled() {
        return findMeEnabled;
    }

    public boolean showFindMeOnlyWithBeacons() { return showFindMeOnlyWithBeacons; }

    /**
     * Region entries that are not JSON objects, or that DeepMapRegion rejects with a
     * JSONException, are logged and skipped.
     */
    private void initRegionList(JSONArray regions) {
        if (regions == null) {
            regionsList.add(new OnlyDeepMapRegion(""));
        } else {
            for (int i = 0; i < regions.length(); i++) {

                JSONObject region;
                try {
                    region = regions.getJSONObject(i);
                    InterfaceRegion newRegion = new DeepMapRegion(region);
                    regionsList.add(newRegion);
                } catch (JSONException e) {
                    Log.e(TAG, "region json exception", e);
                }
            }
        }

    }

    /**
     * Get instance of deep map settings
     */
    public synchronized static DeepMapSettings getInstance() {
        if (sDeepMapSettings == null) {
            sDeepMapSettings = new DeepMapSettings();
        }

        return sDeepMapSettings;
    }

    /**
     * Clear global instance of the deep map settings!
     */
    public static void clearInstance() {
        sDeepMapSettings = null;
    }

    /**
     * Get start tilt of camera!
     */
    public int getDefaultTilt() {
        return default3DRotationDegrees;
    }

    /**
     * Get default camera scale!
     */
    public int getDefaultOutScale() {
        return defaultOutScale;
    }

    /**
     * Get camera default zoom level!
     */
    public int getDefaultOutZoom() {
        return defaultOutZoom;
    }

    /**
     * Whether the user can change the tilt of the 3d view
     */
    public boolean isEnableUserTilt() {
        return enableUserTilt;
    }

    /**
     * Deep map is enabled and its map data is available
     */
    public boolean isEnabled() {
        // Checks the database table on every call, so the result can change after data is loaded.
        return enabled && (SqliteDB.tableExists(Database.getDB(), "geo_mapping") || haveArcGisMaps());
    }

    /**
     * Is Heidelberg Class implementation
     *
     * @return true if Heidelberg Class is used in project
     */
    public boolean isHeidelberg() {
        // True whenever the ArcGIS class is absent, whether or not the deep map is enabled.
        return !haveArcGisMaps();
    }

    /**
     * Deep map is enabled and implemented by Heidelberg Class
     */
    public boolean isEnabledAndIsHeidelberg() {
        return isHeidelberg() && isEnabled();
    }

    public int getGroundFloor() {
        return groundFloor;
    }

    /**
     * In case we are too far from map, we will show map, but without detailed vectors
     */
    public int getShowRoomDistance() {
        return showRoomDistance;
    }


    /**
     * Hide map that we are just not close enough to
     */
    public int getHideRoomDistance() {
        return hideRoomDistance;
    }

    /**
     * Routing enabled for deep map!
     */
    public boolean isRoutingEnable() {
        return routingEnable;
    }

    /**
     * Get start floor level (begin view!)
     */
    public int getStartFloorLevel() {
        return startFloorLevel;
    }

    /**
     * Is google maps possible for use?
     */
    public boolean canSwitchToGmap() {
        return canSwitchToGmap;
    }

    public List<InterfaceRegion> getRegionsList() {
        return regionsList;
    }

    public SparseArray<Integer> getLabelVisibilityMap() {
        return labelVisibilityMap;
    }

    /**
     * Time frame for the find me service - in seconds
     */
    public int getFindMeTimeFrameSec() {
        return findMeTimeFrameSec;
    }

    /**
     * Location update interval (for find me service) - in seconds
     */
    public int getFindMeTimeIntervalSec() {
        return findMeTimeIntervalSec;
    }

    /**
     * Location radius for the location updates (for find me service)
     */
    public int getLocationRadius() {
        // The parsed radius (default 50) is only passed on; CONFIG decides the value returned.
        return CONFIG.deepMapLocationRadius(locationRadius);
    }

    public int getVersion() {
        return version;
    }

    /**
     * The first pair in config order that matches wins, and -1 is returned when none matches. For
     * example, with pairs [(-1,100),(7,200)] for type 3, getDistance(3, 7) returns 100 because the
     * wildcard comes first.
     */
    public int getDistance(int type, int subtype) {
        List<Pair<Integer, Integer>> pairs = typeVisibilityMap.get(type);
        if (pairs != null) {
            for (Pair<Integer, Integer> pair : pairs) {
                int pairSubtype = pair.first;
                if (pairSubtype != -1 && pairSubtype != subtype) {
                    continue;
                } else {
                    return pair.second;
                }

            }
        }
        return -1;
    }
}
