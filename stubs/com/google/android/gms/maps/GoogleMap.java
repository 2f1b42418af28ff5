/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the served
 * play-services-maps has no getMap() and is built on AndroidX. The stand-in map keeps its camera,
 * markers and tile overlays in memory and shows them as plain rows of text.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The map, made by SupportMapFragment or MapView. It keeps its camera, markers, tile overlays and
 * listeners, and its view shows, top to bottom:
 * <ul>
 * <li>a camera row, "Map 52.37000, 4.89000, zoom 15.0"; a tap on it is a map click at the centre,</li>
 * <li>a row per tile overlay, "Overlay: 9 of 12 tiles at zoom 15": the tiles its provider gives for
 * the visible part of the map,</li>
 * <li>a row per marker, its title and snippet under it; a tap on the row is a tap on its info
 * window.</li>
 * </ul>
 * The visible part is worked out as on a real map (Web Mercator, 256 dp tiles) for the size of the
 * view, or of the screen before the view is laid out. The view is redrawn on the main thread after
 * each change.
 */
public class GoogleMap {

    private static final float MIN_ZOOM = 2f;

    private static final float MAX_ZOOM = 21f;

    private static final int TILE_SIZE_DP = 256;

    /**
     * Called on a tap on the map.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /**
     * Called on a tap on a marker's info window.
     */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ScrollView mView;

    private final LinearLayout mRows;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mRender = new Runnable() {
        @Override
        public void run() {
            render();
        }
    };

    private final UiSettings mUiSettings = new UiSettings();

    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);

    private final List<Marker> mMarkers = new ArrayList<>();

    private final Map<TileOverlay, TileProvider> mTileOverlays = new LinkedHashMap<>();

    private boolean mMyLocationEnabled;

    private OnMapClickListener mOnMapClickListener;

    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap(Context context) {
        mView = new ScrollView(context);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        mView.addView(mRows);
        invalidate();
    }

    /**
     * The map's view, taken out of any earlier parent so that a new one can hold it.
     */
    View getView() {
        ViewParent parent = mView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mView);
        }
        return mView;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Moves the camera at once. The zoom is kept between 2 and 21, as on a real map.
     */
    public void moveCamera(CameraUpdate update) {
        final float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
        mCameraPosition = new CameraPosition(update.mTarget, zoom);
        invalidate();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Shows the my-location row. The stand-in has no location to show in it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                mMarkers.remove(marker[0]);
                invalidate();
            }
        });
        mMarkers.add(marker[0]);
        invalidate();
        return marker[0];
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay[] overlay = new TileOverlay[1];
        overlay[0] = new TileOverlay(new Runnable() {
            @Override
            public void run() {
                mTileOverlays.remove(overlay[0]);
                invalidate();
            }
        });
        mTileOverlays.put(overlay[0], options.getTileProvider());
        invalidate();
        return overlay[0];
    }

    /**
     * Removes every marker and tile overlay.
     */
    public void clear() {
        mMarkers.clear();
        mTileOverlays.clear();
        invalidate();
    }

    /**
     * @return the projection for the camera and view size of now
     */
    public Projection getProjection() {
        final double[] box = visibleBoxDp();
        final double world = worldSizeDp();
        final double west;
        final double east;
        if (box[2] - box[0] >= world) {
            west = -180;
            east = 180;
        } else {
            west = wrapLongitude(longitudeAt(box[0]));
            east = wrapLongitude(longitudeAt(box[2]));
        }
        final LatLng southwest = new LatLng(latitudeAt(Math.min(box[3], world)), west);
        final LatLng northeast = new LatLng(latitudeAt(Math.max(box[1], 0)), east);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    /**
     * Redraws the view once, after the changes made in this pass of the main thread.
     */
    private void invalidate() {
        mHandler.removeCallbacks(mRender);
        mHandler.post(mRender);
    }

    private void render() {
        mRows.removeAllViews();

        final LatLng target = mCameraPosition.target;
        final TextView cameraRow = addRow(String.format(Locale.US, "Map %.5f, %.5f, zoom %.1f",
                target.latitude, target.longitude, mCameraPosition.zoom));
        cameraRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMapClickListener != null) {
                    mOnMapClickListener.onMapClick(mCameraPosition.target);
                }
            }
        });

        if (mMyLocationEnabled) {
            addRow("My location");
        }

        for (TileProvider provider : mTileOverlays.values()) {
            addRow(describeTiles(provider));
        }

        for (final Marker marker : mMarkers) {
            final LinearLayout markerRow = new LinearLayout(mView.getContext());
            markerRow.setOrientation(LinearLayout.VERTICAL);
            markerRow.addView(newText(marker.getTitle() != null ? marker.getTitle() : ""));
            if (marker.getSnippet() != null && marker.getSnippet().length() > 0) {
                markerRow.addView(newText(marker.getSnippet()));
            }
            markerRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnInfoWindowClickListener != null) {
                        mOnInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            mRows.addView(markerRow);
        }
    }

    private TextView newText(String text) {
        TextView view = new TextView(mView.getContext());
        view.setText(text);
        return view;
    }

    private TextView addRow(String text) {
        TextView row = newText(text);
        mRows.addView(row);
        return row;
    }

    /**
     * Asks the provider for the tiles of the visible part of the map, at the zoom level the map
     * would draw, and counts the ones it has.
     */
    private String describeTiles(TileProvider provider) {
        final int zoom = (int) Math.floor(mCameraPosition.zoom);
        final int tiles = 1 << zoom;
        final double tileDp = TILE_SIZE_DP * Math.pow(2, mCameraPosition.zoom - zoom);
        final double[] box = visibleBoxDp();

        final int firstX = (int) Math.floor(box[0] / tileDp);
        final int lastX = (int) Math.floor(box[2] / tileDp);
        final int firstY = Math.max(0, (int) Math.floor(box[1] / tileDp));
        final int lastY = Math.min(tiles - 1, (int) Math.floor(box[3] / tileDp));
        final int columns = Math.min(tiles, lastX - firstX + 1);

        int asked = 0;
        int given = 0;
        for (int i = 0; i < columns; i++) {
            final int x = Math.floorMod(firstX + i, tiles);
            for (int y = firstY; y <= lastY; y++) {
                asked++;
                Tile tile = provider.getTile(x, y, zoom);
                if (tile != null && tile != TileProvider.NO_TILE && tile.data != null) {
                    given++;
                }
            }
        }
        return "Overlay: " + given + " of " + asked + " tiles at zoom " + zoom;
    }

    /**
     * @return the visible box {left, top, right, bottom} in dp of the whole world at the camera's
     *         zoom, with (0, 0) at 180W 85N; left may be below 0 and right above the world's size
     */
    private double[] visibleBoxDp() {
        final DisplayMetrics metrics = mView.getContext().getResources().getDisplayMetrics();
        final int widthPx = mView.getWidth() > 0 ? mView.getWidth() : metrics.widthPixels;
        final int heightPx = mView.getHeight() > 0 ? mView.getHeight() : metrics.heightPixels;
        final double halfWidth = widthPx / metrics.density / 2;
        final double halfHeight = heightPx / metrics.density / 2;

        final double world = worldSizeDp();
        final LatLng target = mCameraPosition.target;
        final double centreX = (target.longitude + 180) / 360 * world;
        final double sin = Math.sin(Math.toRadians(target.latitude));
        final double centreY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;

        return new double[] {centreX - halfWidth, centreY - halfHeight, centreX + halfWidth, centreY + halfHeight};
    }

    private double worldSizeDp() {
        return TILE_SIZE_DP * Math.pow(2, mCameraPosition.zoom);
    }

    private double longitudeAt(double x) {
        return x / worldSizeDp() * 360 - 180;
    }

    private double latitudeAt(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSizeDp()))));
    }

    private static double wrapLongitude(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
