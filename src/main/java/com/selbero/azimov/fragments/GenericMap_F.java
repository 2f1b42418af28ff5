package com.selbero.azimov.fragments;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.Log;

/**
 * A screen that shows a Google map of a venue: the venue's pin and the tile overlay of its map
 * region. The subclass makes the map (mMap) and sets the venue (mVenue).
 */
public abstract class GenericMap_F extends Azimov_F {

    private static final String TAG = GenericMap_F.class.getSimpleName();

    /**
     * The map, or null until the subclass has made it
     */
    protected GoogleMap mMap;

    /**
     * The venue the map shows
     */
    protected Venue mVenue;

    private TileOverlay mTileOverlay;

    /**
     * @return true when the screen shows inside a dialog
     */
    protected boolean isDialog() {
        return getParentFragment() instanceof DialogFragment;
    }

    /**
     * The map's settings: the my-location layer shows when the user has granted the location.
     */
    protected void setUpMap() {
        if (new DangerousPermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION).isPermissionEnabledByUser()) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Shows the tile overlay of the venue's map region. An overlay not yet installed is downloaded,
     * and shows the next time the map is shown.
     *
     * @param overlayUrl  the region's tiles_url; null or empty for no overlay
     * @param venueSerial the venue whose region the overlay belongs to
     */
    protected void populateOverlayFromVenueSerial(String overlayUrl, long venueSerial) {
        if (mMap == null) {
            return;
        }
        if (mTileOverlay != null) {
            mTileOverlay.remove();
            mTileOverlay = null;
        }
        if (TextUtils.isEmpty(overlayUrl)) {
            return;
        }
        final Context context = getApplicationContext();
        if (MapTileDownloader.isOverlayInstalled(context, overlayUrl)) {
            mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(MapTileDownloader.getOverlayTileProvider(context, overlayUrl)));
        } else {
            Log.d(TAG, "Downloading the overlay of the region of venue " + venueSerial);
            MapTileDownloader.downloadTilePackage(context, overlayUrl, null);
        }
    }

    /**
     * Puts the venue's pin on the map, named and subtitled as the venue, when it has a position.
     */
    protected void populateVenueMapMarkers() {
        if (mMap == null || mVenue == null) {
            return;
        }
        final Double lat = mVenue.gpsLat();
        final Double lng = mVenue.gpsLong();
        if (lat != null && lng != null) {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .title(mVenue.name())
                    .snippet(mVenue.subtitle()));
        }
    }

    /**
     * @return the serial of the map region shown
     */
    protected abstract long getMapRegionSerial();

    /**
     * Shows the map's region again.
     */
    protected abstract void refreshMap();
}
