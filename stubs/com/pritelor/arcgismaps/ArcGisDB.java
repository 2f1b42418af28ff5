/*
 * Plain stand-in for the ArcGIS indoor map library (com.pritelor.arcgismaps), which is not
 * served. The app reaches it by reflection; this stand-in has nothing to download or draw: it
 * calls the listener back on the main thread and shows the highlighted room on the stand-in
 * com.esri.android.map.MapView.
 */
package com.pritelor.arcgismaps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.esri.android.map.MapView;
import com.selbero.azimov.interfaces.ArcGisDbListener;
import com.selbero.azimov.model.Venue;

import java.net.URL;

/**
 * The indoor map database of a map region (its tiles_url): the rooms as features, and the map
 * layers built from them. A room's feature is its name here.
 */
public class ArcGisDB {

    private final Context mContext;
    private final URL mUrl;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** The floor shown, the one of the last selected feature */
    private Object mFloorFeature;

    /** The feature zoomed to */
    private Object mZoomFeature;

    public ArcGisDB(Context context, URL url) {
        mContext = context;
        mUrl = url;
    }

    /**
     * Gets the database from the URL unless it is here already, then calls arcGisDbReady on the
     * main thread.
     */
    public void downloadIfNeeded(final ArcGisDbListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.arcGisDbReady(ArcGisDB.this, null);
            }
        });
    }

    /**
     * Builds the map layers, then calls arcGisMapReady on the main thread.
     */
    public void populateMap(final ArcGisDbListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.arcGisMapReady(ArcGisDB.this, null);
            }
        });
    }

    /**
     * Puts the layers on the map view.
     */
    public void addLayersToMap(MapView mapView) {
        mapView.setText("Indoor map");
    }

    /**
     * Finds the venue's room and calls arcGisVenueFeatureSelected with it.
     */
    public void selectVenue(Venue venue, ArcGisDbListener listener) {
        listener.arcGisVenueFeatureSelected(this, venue.name());
    }

    public void selectFloorForFeature(Object feature) {
        mFloorFeature = feature;
    }

    public void highlightRoomWithFeature(MapView mapView, Object feature) {
        mapView.setText("Indoor map: " + feature);
    }

    public void zoomToRoomWithFeature(MapView mapView, Object feature, int padding) {
        mZoomFeature = feature;
    }

    public void unhighlightAllRooms(MapView mapView) {
        mapView.setText("Indoor map");
    }
}
