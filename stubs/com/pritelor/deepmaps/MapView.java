/*
 * Plain stand-in for the indoor map renderer library (com.pritelor.deepmaps), which is not
 * served. The app reaches it by reflection; this stand-in keeps the members it calls and shows the
 * selected room as text instead of drawing the map.
 */
package com.pritelor.deepmaps;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.MapMode;

import java.util.EnumMap;
import java.util.Map;

/**
 * The indoor map view. There is one per map mode, shared by the screens of that mode, so a screen
 * takes it out of its old parent before adding it.
 */
public class MapView extends TextView {

    /** The map view of each mode */
    private static final Map<MapMode, MapView> sInstances = new EnumMap<>(MapMode.class);

    /** The time the map shows the rooms' events at, in seconds; 0 when not set */
    private long mActiveTime;

    /** Whether the user can move the map */
    private boolean mPanEnabled = true;

    /** The geo id of the selected room; 0 when none */
    private int mSelectedGeoId;

    private MapView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        showSelection();
    }

    /**
     * @return the map view of the mode, made on first use with the app's context
     */
    public static synchronized MapView getInstance(MapMode mode) {
        final Context context = Controller.getContext();
        MapView mapView = sInstances.get(mode);
        if (mapView == null || mapView.getContext() != context) {
            mapView = new MapView(context);
            sInstances.put(mode, mapView);
        }
        return mapView;
    }

    /**
     * @param seconds the time the map shows the rooms' events at
     */
    public void setActiveTime(long seconds) {
        mActiveTime = seconds;
    }

    /**
     * Runs the runnable once the map is ready. The stand-in has no map data to load, so it is
     * ready at once and runs the runnable now.
     */
    public void setReadyDelegateOrRun(Runnable runnable) {
        runnable.run();
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    /**
     * Moves the map to the room with the geo id and selects it.
     */
    public void moveToAndSelect(int geoId) {
        mSelectedGeoId = geoId;
        showSelection();
    }

    private void showSelection() {
        setText(mSelectedGeoId != 0 ? "Indoor map: room " + mSelectedGeoId : "Indoor map");
    }
}
