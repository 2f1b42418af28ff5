/*
 * Plain stand-in for the ArcGIS Runtime for Android map view (com.esri.android.map.MapView), which
 * is not served. The app makes it by reflection; this stand-in keeps the settings it is given and
 * shows the map as text ("Indoor map", and the highlighted room that ArcGisDB sets).
 */
package com.esri.android.map;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An ArcGIS map view.
 */
public class MapView extends TextView {

    /** The map's rotation in degrees */
    private double mRotationAngle;

    /** The background color and grid of the map where it has no layers */
    private int mBackgroundColor;
    private int mGridLineColor;
    private float mGridSize;
    private float mGridLineWidth;

    /** Whether a pinch rotates the map */
    private boolean mAllowRotationByPinch = true;

    public MapView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText("Indoor map");
    }

    public void setRotationAngle(double degrees) {
        mRotationAngle = degrees;
    }

    public void setMapBackground(int bkColor, int gridLineColor, float gridSize, float gridLineWidth) {
        mBackgroundColor = bkColor;
        mGridLineColor = gridLineColor;
        mGridSize = gridSize;
        mGridLineWidth = gridLineWidth;
        setBackgroundColor(bkColor);
    }

    public void setAllowRotationByPinch(boolean allow) {
        mAllowRotationByPinch = allow;
    }
}
