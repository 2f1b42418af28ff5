package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.MapMode;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map screen of the map regions: a top bar with the region title and a button to change the
 * region, and below it the Google map (or, when the subclass asks for it and the region is an
 * indoor one, the deep map) in a child fragment.
 *
 * Once the Google map fragment has its view, onMapFragmentAttached is called with mMap set. The
 * subclass then shows the region (cleanMapAndShow: camera on the region, then refreshMap), its tile
 * overlay (populateOverlayFromMapRegionSerial) and its venue pins (populateMapPins, from a cursor
 * with the columns "_id" (venue serial), "name", "subtitle", "gps_lat", "gps_long" and
 * "venue_category_ref").
 * A tap on a pin's info window opens the venue. Pins of the venue categories hidden in
 * VenueFilter_F are left out.
 *
 * The layout map_extended holds rel_top_bar (with icon, map_header_title and map_header_change)
 * and the map_container the map fragment goes in.
 */
public abstract class MapExtended_F extends Azimov_F implements OnBackPressListener {

    private static final String TAG = MapExtended_F.class.getSimpleName();

    /**
     * The deep map fragment of the indoor map library, found by name as it is optional
     */
    private static final String DEEP_MAP_FRAGMENT_CLASS = "com.pritelor.deepmaps.BasicDeepMapFragment";

    /**
     * Loader Id: fetches the map regions for the region list
     */
    private static final int LOADER_MAP_REGIONS = 100;

    /**
     * The Google map, or null until its fragment has a view (and with the deep map)
     */
    protected GoogleMap mMap;

    /**
     * Url of the tile overlay shown, or being downloaded or installed, for the region; null to
     * have the next populate call show it again
     */
    protected String mTileOverlayUrl;

    private TileOverlay mTileOverlay;

    /**
     * The venue serial of each pin on the map
     */
    private final Map<Marker, Long> mPinVenues = new HashMap<>();

    private Set<Integer> mHiddenCategories = VenueFilter_F.getHiddenCategories();

    /**
     * True from a tap on the change button until its region list shows; the loader hands its
     * cursor again when the screen starts again, and that must not show the list
     */
    private boolean mMapsListAsked;

    /**
     * Hears when the child map fragment has made its view, and so its map
     */
    private final FragmentManager.FragmentLifecycleCallbacks mMapFragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            if (f instanceof SupportMapFragment) {
                mMap = ((SupportMapFragment) f).getMap();
                onMapFragmentAttached();
            }
        }
    };

    /**
     * Copies the regions for the list as they arrive and shows the list
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mMapRegionsCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return MapRegion.getMapRegionsCursorLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (!mMapsListAsked || cursor == null) {
                return;
            }
            mMapsListAsked = false;
            final Projection projection = MapRegion.PROJECTION_MAP_REGION_LIST;
            final long[] serials = new long[cursor.getCount()];
            final String[] titles = new String[cursor.getCount()];
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                final int i = cursor.getPosition();
                serials[i] = cursor.getLong(projection.index("_id"));
                titles[i] = cursor.getString(projection.index("map_region.name"));
                final String subtitle = cursor.getString(projection.index("map_region.subtitle"));
                if (!TextUtils.isEmpty(subtitle)) {
                    titles[i] += " - " + subtitle;
                }
            }
            showMapRegionsList(titles, serials);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getChildFragmentManager().registerFragmentLifecycleCallbacks(mMapFragmentCallbacks, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_extended, container, false);
    }

    /**
     * Puts the map fragment in the map container, unless the child fragments were restored with
     * one in it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentById(R.id.map_container) == null) {
            Fragment mapFragment = null;
            if (shouldAttachDeepMap() && MapRegion.getDefaultMapMode() == MapMode.deepMap) {
                mapFragment = createDeepMapFragment();
            }
            if (mapFragment == null) {
                mapFragment = new SupportMapFragment();
            }
            fragmentManager.beginTransaction().add(R.id.map_container, mapFragment).commit();
        }
    }

    /**
     * @return the deep map fragment with this fragment's arguments, or null if the deep map
     *         library is not there
     */
    private Fragment createDeepMapFragment() {
        try {
            Fragment deepMap = (Fragment) Class.forName(DEEP_MAP_FRAGMENT_CLASS).newInstance();
            if (getArguments() != null) {
                deepMap.setArguments(new Bundle(getArguments()));
            }
            return deepMap;
        } catch (ClassNotFoundException | IllegalAccessException | java.lang.InstantiationException e) {
            Log.e(TAG, "createDeepMapFragment, showing the Google map", e);
            return null;
        }
    }

    /**
     * Called when the Google map fragment has made its view; mMap is set. Opens the venue of a
     * pin when its info window is tapped.
     */
    public void onMapFragmentAttached() {
        if (mMap != null) {
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    final Long venueSerial = mPinVenues.get(marker);
                    if (venueSerial != null) {
                        ReplaceInfoUtil.post(new Venue(venueSerial));
                    }
                }
            });
        }
    }

    /**
     * Should the deep map be shown instead of the Google map, when the region is an indoor one.
     */
    protected boolean shouldAttachDeepMap() {
        return false;
    }

    /**
     * Asks for the action bar items to be shown in a bar at the bottom when the screen is narrow.
     */
    protected void displaySplitActionBar() {
        if (getActivity() != null) {
            getActivity().getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        }
    }

    /**
     * Takes the pins and overlay off the map, puts the camera on the region and refreshes the map.
     */
    public void cleanMapAndShow() {
        if (mMap != null) {
            mMap.clear();
            mPinVenues.clear();
            mTileOverlay = null;
            mTileOverlayUrl = null;

            moveCameraToMapRegion();
            refreshMap();
        }
    }

    /**
     * Centres the map on the region's GPS position at its zoom level (plus the configured map zoom
     * offset). A region without a position leaves the camera where it is.
     */
    private void moveCameraToMapRegion() {
        final Cursor c = MapRegion.getMapRegionCursor(getMapRegionSerial());
        if (c != null) {
            if (c.moveToFirst()) {
                final Projection projection = MapRegion.PROJECTION_MAP_REGION_LIST;
                final int lat = projection.index("map_region.gps_lat");
                final int lng = projection.index("map_region.gps_long");
                final int zoom = projection.index("map_region.zoom_level");
                if (!c.isNull(lat) && !c.isNull(lng)) {
                    final float zoomLevel = c.isNull(zoom)
                            ? mMap.getCameraPosition().zoom
                            : c.getFloat(zoom) + CONFIG.mapZoomOffset();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(c.getDouble(lat), c.getDouble(lng)), zoomLevel));
                }
            }
            c.close();
        }
    }

    /**
     * @return the region's name, with " - subtitle" if it has one
     */
    protected String getMapRegionHeaderTitle() {
        final long serial = getMapRegionSerial();
        String title = MapRegion.getMapRegionString(serial, "name");
        final String subtitle = MapRegion.getMapRegionString(serial, "subtitle");
        if (!TextUtils.isEmpty(subtitle)) {
            title += " - " + subtitle;
        }
        return title;
    }

    /**
     * Shows the tile overlay of the url on the map, unless it is the one shown already. An overlay
     * not yet installed is downloaded (or, if packaged, is being copied); Places_F.OnMapRefresh
     * comes when it is in.
     *
     * @param overlayUrl      the region's tiles_url; null or empty for no overlay
     * @param mapRegionSerial the region the overlay belongs to
     */
    protected void populateOverlayFromMapRegionSerial(String overlayUrl, long mapRegionSerial) {
        if (mMap == null || TextUtils.equals(overlayUrl, mTileOverlayUrl)) {
            return;
        }

        if (mTileOverlay != null) {
            mTileOverlay.remove();
            mTileOverlay = null;
        }
        mTileOverlayUrl = overlayUrl;
        if (TextUtils.isEmpty(overlayUrl)) {
            return;
        }

        final Context context = getApplicationContext();
        if (MapTileDownloader.isOverlayInstalled(context, overlayUrl)) {
            mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(MapTileDownloader.getOverlayTileProvider(context, overlayUrl)));
        } else if (!(MapRegion.areOverlayMapsCopying() && MapRegion.isMapRegionPackaged(context, overlayUrl))) {
            Log.d(TAG, "Downloading the overlay of map region " + mapRegionSerial);
            MapTileDownloader.downloadTilePackage(context, overlayUrl, null);
        }
    }

    /**
     * Replaces the pins with one per venue row of the cursor that has a position and whose
     * category is not hidden.
     */
    protected void populateMapPins(Cursor cursor) {
        if (mMap == null) {
            return;
        }

        for (Marker marker : mPinVenues.keySet()) {
            marker.remove();
        }
        mPinVenues.clear();

        if (cursor == null) {
            return;
        }

        final int serial = cursor.getColumnIndexOrThrow("_id");
        final int name = cursor.getColumnIndexOrThrow("name");
        final int subtitle = cursor.getColumnIndexOrThrow("subtitle");
        final int lat = cursor.getColumnIndexOrThrow("gps_lat");
        final int lng = cursor.getColumnIndexOrThrow("gps_long");
        final int category = cursor.getColumnIndexOrThrow("venue_category_ref");

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (cursor.isNull(lat) || cursor.isNull(lng) || mHiddenCategories.contains(cursor.getInt(category))) {
                continue;
            }
            final MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(cursor.getDouble(lat), cursor.getDouble(lng)))
                    .title(cursor.getString(name))
                    .snippet(cursor.getString(subtitle));
            mPinVenues.put(mMap.addMarker(options), cursor.getLong(serial));
        }
    }

    /**
     * Loads the map regions and lets the user pick the one to show.
     */
    protected void launchMapsList() {
        mMapsListAsked = true;
        getLoaderManager().restartLoader(LOADER_MAP_REGIONS, null, mMapRegionsCallbacks);
    }

    /**
     * Shows the region list, titled as the change button; the picked region becomes the current
     * one and is shown.
     */
    private void showMapRegionsList(String[] titles, final long[] serials) {
        final CharSequence title = ((TextView) getView().findViewById(R.id.map_header_change)).getText();
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MapRegion.setCurrentMapRegionSerial(serials[which]);
                        cleanMapAndShow();
                    }
                })
                .show();
    }

    /**
     * Keeps the new venue category filter and loads the pins again.
     */
    public void onVenueFilterUpdated(VenueFilterUpdated msg) {
        mHiddenCategories = msg.hiddenCategories;
        refreshMap();
    }

    /**
     * @return the serial of the map region shown
     */
    protected abstract long getMapRegionSerial();

    /**
     * Shows the title, overlay and pins of the region.
     */
    protected abstract void refreshMap();
}
