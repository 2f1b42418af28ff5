package com.selbero.azimov.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.TopBarUtil;
import com.selbero.azimov.util.Util;

/**
 * Displays venues on a map for the current map region, with a top bar showing the region title
 * and a button to change the region.
 */
public class Places_F extends MapExtended_F implements
        LoaderManager.LoaderCallbacks<Cursor>,
        VenueFilter_F.VenueFilterSubscriber {

    /**
     *  Log tag
     */
    private static final String TAG = Places_F.class.getSimpleName();

    /**
     * Loader Id: Fetches map pins
     */
    private static final int LOADER_PINS = 1;

    /**
     * Holds a map region overlay title
     */
    private TextView mHeaderTitleTV;

    /**
     * Saved instance state
     */
    private Bundle mSavedInstanceState;

    /**
     * Shows the download and install progress of the current overlay in the header title
     */
    protected MapTileDownloader.MapOverlayDownloadListener mTileDownloadListener = new MapTileDownloader.MapOverlayDownloadListener() {

        // Both counters start at zero and only rise, so a repeated or lower value than the last
        // one shown is dropped. They go back to zero once no download is left, so the next
        // download shows its progress from the start.
        int previousDownloadProgress = 0;
        int previousUnzipProgress = 0;

        @Override
        public void onDownloadProgress(String overlayUrl, final int progress) {

            //Only report increasing progress of the current overlay
            if(mTileOverlayUrl != null && mTileOverlayUrl.equals(overlayUrl) && progress > previousDownloadProgress) {
                previousDownloadProgress = progress;
                // The header view is only touched inside a Runnable passed to Util.runOnUiThread,
                // whatever thread the callback arrives on.
                Util.runOnUiThread(Places_F.this, new Runnable() {
                    @Override
                    public void run() {
                        final String headerTitle = getMapRegionHeaderTitle();
                        // With title "Hall A" and progress 42 this shows "Hall A - " plus the
                        // download text plus " (42%)". A null region title leaves the header as it
                        // was.
                        if(headerTitle != null) {
                            final String text = headerTitle + " - " + SEMANTICS.mapDownloadText() + " (" + progress + "%)";
                            mHeaderTitleTV.setText(text);
                        }
                    }
                });
            }
        }

        @Override
        public void onUpdate(final int inProgress, final int inQueue) {
            if(inProgress + inQueue == 0) {
                previousDownloadProgress = 0;
                previousUnzipProgress = 0;
            }
            Util.runOnUiThread(Places_F.this, new Runnable() {
                @Override
                public void run() {

                    //Nothing left to download, restore the title
                    if(inProgress + inQueue == 0) {
                        setMapRegionHeaderTitle(null);
                    } else if(getMapRegionHeaderTitle() != null) {
                        final String text = getMapRegionHeaderTitle() + " - " + SEMANTICS.mapDownloadText() + "...";
                        mHeaderTitleTV.setText(text);
                    }
                }
            });
        }

        @Override
        public void onUnzipProgress(String overlayUrl, final int progress) {

            //Only report increasing progress of the current overlay
            if(mTileOverlayUrl != null && mTileOverlayUrl.equals(overlayUrl) && progress > previousUnzipProgress) {
                previousUnzipProgress = progress;
                Util.runOnUiThread(Places_F.this, new Runnable() {
                    @Override
                    public void run() {
                        final String headerTitle = getMapRegionHeaderTitle();
                        // A null region title leaves the header text as it was.
                        if(headerTitle != null) {
                            final String text = headerTitle + " - " + SEMANTICS.mapInstallText() + " (" + progress + "%)";
                            mHeaderTitleTV.setText(text);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onMapFragmentAttached() {

        super.onMapFragmentAttached();

        // Nothing is loaded or tracked until a map exists. The analytics event records the region
        // title that was shown.
        if(mMap != null) {
            initDataset(null);
            displaySplitActionBar();
            cleanMapAndShow();
            Analytics.getInstance().trackEvent(getNav().getAnalytics(), "Selected Region", getMapRegionHeaderTitle());
        }
    }

    @Override
    protected boolean shouldAttachDeepMap() {
        // Deep map attaches only on first creation. After a restore the saved bundle is non-null
        // and it is skipped.
        return DeepMapSettings.getInstance().isEnabled() &&
                mSavedInstanceState == null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        //Saved instance state
        mSavedInstanceState = savedInstanceState;

        // mSavedInstanceState is assigned before this call so that a call to shouldAttachDeepMap
        // from the superclass during view setup sees the restore state.
        super.onViewCreated(view, savedInstanceState);

        if(getView() != null) {

            // The header view must be set here, before onResume adds the download listener that
            // writes to it.
            mHeaderTitleTV = (TextView) getView().findViewById(R.id.map_header_title);

            RelativeLayout topBar = (RelativeLayout) getView().findViewById(R.id.rel_top_bar);
            TopBarUtil.styleTopBar(topBar);

            //Get map selector icon
            Drawable icon = Theme.DrawableBuilder.with(getApplicationContext()).res(R.drawable.ic_map_selector).build();
            Theme.tintDrawableWithColor(getApplicationContext(), icon, R.color.topbar_textColor);
            ((ImageView) getView().findViewById(R.id.icon)).setImageDrawable(icon);

            //Display change map region button
            final TextView txtChangeTV = (TextView) getView().findViewById(R.id.map_header_change);
            txtChangeTV.setTextColor(Theme.getColor(getApplicationContext(), R.color.topbar_select_btn_textColor));

            Log.xpire(TAG, "2016-11-04", "Deprecation of SEMANTICS_mapregion_button_name_multiple_maps");
            final String labelFromDb = SEMANTICS.mapRegionSelectButtonTitle();
            // A null or empty label keeps the layout's default button text.
            if(!TextUtils.isEmpty(labelFromDb)) txtChangeTV.setText(labelFromDb);

            ////////////
            //If we have only a single map overlay or none at all we don't display this button
            final boolean displayChangeMapButton = MapRegion.getCount() > 1;

            // With zero or one region there is nothing to switch to, so the button is hidden. The
            // whole bar is hidden only when the config asks for it.
            if(!displayChangeMapButton) {
                txtChangeTV.setVisibility(View.GONE);

                //In case it is set to hide the region top bar
                if(CONFIG.mapHideSingleRegionTopbar()) topBar.setVisibility(View.GONE);
            }

            txtChangeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchMapsList();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {

        try {
            // Otto throws IllegalArgumentException when this object is not registered. It is
            // logged so view teardown still reaches super.
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            Log.e(this, "onDestroyView", e);
        }

        super.onDestroyView();
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added here and removed in onPause, so progress only reaches the header while the
        // fragment is resumed.
        MapTileDownloader.getInstance().addListener(mTileDownloadListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        MapTileDownloader.getInstance().removeListener(mTileDownloadListener);
    }

    /**
     * Refreshes the map when a refresh is requested for the current overlay
     */
    @Subscribe
    public void onMapRefresh(OnMapRefresh onMapRefresh) {

        //If same as current, refresh map
        if(onMapRefresh.overlayUrl != null && onMapRefresh.overlayUrl.equals(MapRegion.getCurrentOverlayUrl())) {

            //Clear the current overlay url so that the overlay gets populated again
            mTileOverlayUrl = null;
            // Repopulates the overlay for the current region and restarts the pins query.
            refreshMap();
        }
    }

    /**
     * Displays the split actionbar, then cleans and shows the map
     */
    @Override
    public void cleanMapAndShow() {
        // The action bar is shown before the superclass cleans and shows the map.
        displaySplitActionBar();

        super.cleanMapAndShow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        displaySplitActionBar();
    }

    @Override
    protected long getMapRegionSerial() {
        return MapRegion.getCurrentMapRegionSerial();
    }

    @Override
    protected void refreshMap() {

        // Without a map nothing is refreshed. The title is set before the overlay and pins load.
        if(mMap != null) {
            final String currentOverlayUrl = MapRegion.getCurrentOverlayUrl();

            setMapRegionHeaderTitle(currentOverlayUrl);

            //Populate overlay and pins
            populateOverlay(currentOverlayUrl);
            launchMapPinsLoader();
        }
    }

    /**
     * Sets the map region title
     * @param currentOverlayUrl overlay url checked for a running install or download
     */
    private void setMapRegionHeaderTitle(final String currentOverlayUrl) {
        ////////////////
        //////// Set the overlay name
        String currentMapRegionNameHeader = getMapRegionHeaderTitle();

        ////////////
        // If the header name is empty we just hide this label
        if(!TextUtils.isEmpty(currentMapRegionNameHeader)) {

            //Title to display
            String title = currentMapRegionNameHeader;

            //If we are busy copying or downloading this overlay, we display such in the overlay title
            if((MapRegion.areOverlayMapsCopying() && MapRegion.isMapRegionPackaged(getActivity(), currentOverlayUrl)) ||
                    MapTileDownloader.isOverlayBeingDownloaded(currentOverlayUrl)) {
                // Example: "Hall A - " plus the install text plus "...".
                title += " - " + SEMANTICS.mapInstallText() + "...";
            }

            //Display
            mHeaderTitleTV.setVisibility(View.VISIBLE);
            mHeaderTitleTV.setText(title);

            //Set the title color
            mHeaderTitleTV.setTextColor(Theme.getColor(Controller.getContext(), R.color.topbar_textColor));
        } else {

            //Hide
            mHeaderTitleTV.setVisibility(View.GONE);
        }
    }

    /**
     * Populates the overlay of the current map region
     */
    private void populateOverlay(final String currentOverlayUrl) {

        final long mapRegionSerial = MapRegion.getCurrentMapRegionSerial();
        populateOverlayFromMapRegionSerial(currentOverlayUrl, mapRegionSerial);
    }

    /**
     * Launches the loader to fetch the map pins
     */
    private void launchMapPinsLoader() {

        // restartLoader, not initLoader, so every refresh runs a new query with the current camera
        // instead of reusing old results.
        getLoaderManager().restartLoader(LOADER_PINS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        SqlCursorLoader loader;

        //Get camera position
        switch (id) {

            case LOADER_PINS:
                // mMap is read without a null check, so this loader must only start after a map
                // exists, as refreshMap ensures. Bounds stay null unless the bounding box config
                // is on, so the query then uses zoom and region only.
                CameraPosition cameraPosition = mMap.getCameraPosition();
                final float zoomLevel = cameraPosition.zoom;
                LatLngBounds latLngBounds = null;
                if(CONFIG.mapEnableBoundingBox()) {
                    latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                }
                final long currentMapRegionSerial = MapRegion.getCurrentMapRegionSerial();
                loader = Venue.placesCursorLoader(getActivity(), null, currentMapRegionSerial,zoomLevel,latLngBounds);
                break;

            default:
                // An unknown id yields no loader.
                loader = null;
                break;
        }

        return loader;
    }

    /**
     * Called when the pins loader has finished
     * @param cursorLoader finished loader
     * @param cursor loaded pins
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        //Hide activity indicator
        hideActivityIndicator();

        // The activity indicator is hidden for any loader id, but pins are drawn only for
        // LOADER_PINS.
        switch (cursorLoader.getId()) {
            case LOADER_PINS:
                populateMapPins(cursor);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    @Subscribe
    public void onVenueFilterUpdated(VenueFilterUpdated msg) {
        super.onVenueFilterUpdated(msg);
    }

    /**
     * A map overlay and pins needs to be refreshed
     */
    public static class OnMapRefresh {

        /**
         * A null url never matches the current overlay, so it triggers no refresh.
         */
        public String overlayUrl;

        public OnMapRefresh(String overlayUrl) {
            this.overlayUrl = overlayUrl;
        }
    }
}
