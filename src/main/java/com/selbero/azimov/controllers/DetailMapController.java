package com.selbero.azimov.controllers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.pritelor.config.CONFIG;
import com.pritelor.config.INFO;
import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.interfaces.OnMapDataReadyListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.Projection;

/**
 * The data of the map of one venue: the venue's pin, the camera on the venue at its map region's
 * zoom level, and the region's tile overlay once it is installed.
 *
 * The camera centre is the venue's position, else its map region's, else the event's (INFO); the
 * zoom is the region's zoom level plus CONFIG.mapZoomOffset, or 15 when that gives 0.
 */
public class DetailMapController implements MapController {

    /**
     * The zoom level when the venue's region gives none
     */
    private static final float DEFAULT_ZOOM_LEVEL = 15;

    /**
     * The venue shown, or null
     */
    private final Venue mVenue;

    private final OnMapDataReadyListener mListener;

    /**
     * The venue's position, once initMaps has read it; null if it has none
     */
    private volatile LatLng mVenuePosition;

    /**
     * @param venue    the venue to show; null shows no pin
     * @param listener hears the pin and when the data is ready
     */
    public DetailMapController(Venue venue, OnMapDataReadyListener listener) {
        mVenue = venue;
        mListener = listener;
    }

    @Override
    public float getZoomLevel() {
        float zoom = 0;
        if (mVenue != null) {
            final Cursor c = MapRegion.getMapRegionCursorFromVenueSerial(mVenue.serial());
            if (c != null) {
                final int zoomIndex = MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.zoom_level");
                if (c.moveToFirst() && !c.isNull(zoomIndex)) {
                    zoom = c.getInt(zoomIndex) + CONFIG.mapZoomOffset();
                }
                c.close();
            }
        }
        return zoom == 0 ? DEFAULT_ZOOM_LEVEL : zoom;
    }

    @Override
    public LatLng getMapPosition() {
        if (mVenuePosition != null) {
            return mVenuePosition;
        }
        if (mVenue != null) {
            final Cursor c = MapRegion.getMapRegionCursorFromVenueSerial(mVenue.serial());
            if (c != null) {
                LatLng regionPosition = null;
                final Projection projection = MapRegion.PROJECTION_MAP_REGION_LIST;
                final int latIndex = projection.index("map_region.gps_lat");
                final int lngIndex = projection.index("map_region.gps_long");
                if (c.moveToFirst() && !c.isNull(latIndex) && !c.isNull(lngIndex)) {
                    regionPosition = new LatLng(c.getDouble(latIndex), c.getDouble(lngIndex));
                }
                c.close();
                if (regionPosition != null) {
                    return regionPosition;
                }
            }
        }
        return new LatLng(INFO.gpsLat(), INFO.gpsLong());
    }

    /**
     * Reads the venue's pin on a worker thread, then gives it to the listener and tells it the
     * data is ready, on the main thread.
     */
    @Override
    public void initMaps(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MarkerOptions pin = mVenue != null ? readPin(mVenue.serial()) : null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (pin != null) {
                            mListener.onPinReady(pin, mVenue.serial());
                        }
                        mListener.onDataReady();
                    }
                });
            }
        }).start();
    }

    /**
     * @return the pin of the venue, or null if it has no position
     */
    private MarkerOptions readPin(long venueSerial) {
        MarkerOptions pin = null;
        final Projection projection = Venue.PROJECTION_PLACES;
        final Cursor c = Database.getDB().query("SELECT " + projection.columnsSql()
                + " FROM venue WHERE venue.serial = ?", new String[]{String.valueOf(venueSerial)});
        if (c != null) {
            final int latIndex = projection.index("venue.gps_lat");
            final int lngIndex = projection.index("venue.gps_long");
            if (c.moveToFirst() && !c.isNull(latIndex) && !c.isNull(lngIndex)) {
                mVenuePosition = new LatLng(c.getDouble(latIndex), c.getDouble(lngIndex));
                pin = new MarkerOptions()
                        .position(mVenuePosition)
                        .title(c.getString(projection.index("venue.name")))
                        .snippet(c.getString(projection.index("venue.subtitle")));
            }
            c.close();
        }
        return pin;
    }

    /**
     * Shows the tile overlay of the venue's map region, when it is installed.
     */
    @Override
    public void setOverlay(GoogleMap map) {
        if (mVenue == null) {
            return;
        }
        final String overlayUrl = MapRegion.getOverlayUrlFromVenueSerial(mVenue.serial());
        final Context context = Controller.getContext();
        if (!TextUtils.isEmpty(overlayUrl) && MapTileDownloader.isOverlayInstalled(context, overlayUrl)) {
            map.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(MapTileDownloader.getOverlayTileProvider(context, overlayUrl)));
        }
    }
}
