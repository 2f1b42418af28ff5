package com.selbero.azimov.interfaces;

import com.pritelor.core.AppError;

/**
 * Callbacks of the ArcGIS indoor map database (com.pritelor.arcgismaps.ArcGisDB), which is
 * reached by reflection: the database and its features are plain Objects here.
 */
public interface ArcGisDbListener {

    /**
     * The map database is downloaded (or was already); error is null on success.
     */
    void arcGisDbReady(Object db, AppError error);

    /**
     * The map layers are built and can be added to a map view; error is null on success.
     */
    void arcGisMapReady(Object db, AppError error);

    /**
     * A feature of the map was selected (e.g. tapped).
     */
    void arcGisFeatureSelected(Object db, Object info);

    /**
     * The feature of a venue was found and selected.
     */
    void arcGisVenueFeatureSelected(Object db, Object feature);
}
