/*
 * Abstract base for detail screens that puts a map of the venue inside a scrolling page, using
 * either a Google map or a deep map view loaded by class name. On the Google map path,
 * createMapView must run before setupMapView and hideFullScreenMap, because it sets the map view
 * they use. The map starts as a still preview; a tap grows it to the scroll view's height and
 * turns gestures on, and the full-screen button shrinks it back and re-arms the tap. prepareMap
 * picks the center and zoom from the venue, its map region row and app-wide defaults, then showMap
 * moves the camera and adds the overlay and markers. On the deep map path, createDeepMapView must
 * run before setupDeepMapView; when the deep map reports ready, the spinner is hidden, the venue
 * is selected and taps on the overlay open a separate deep map fragment.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.INFO;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.MapMode;
import com.selbero.azimov.map.NestedScrollMap;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides the common utils to all the detail activities
 *
 */
public abstract class Details_F extends GenericMap_F {
    /**
     * Starting value of mMapZoomLevel, and the fallback prepareMap uses when the computed zoom is
     * exactly 0.
     */
    public static final int DEFAULT_ZOOM_LEVEL = 15;

    protected ViewGroup deepMapLayout;
    /**
     * Boxed so that null means no center yet; isMapValidLatLon treats null, or both values 0.0, as
     * unset.
     */
    protected Double mMapCenterLat;
    protected Double mMapCenterLon;
    protected int mMapZoomLevel = DEFAULT_ZOOM_LEVEL;
    protected ViewGroup mMapLayout;
    /**
     * Null when the region row is missing or its min zoom text is empty; only prepareMap sets
     * these two bounds.
     */
    protected Integer mMapZoomMin;
    protected Integer mMapZoomMax;

    /**
     * Set only in createMapView; the lifecycle forwarders skip it while it is null.
     */
    private NestedScrollMap mMapView;

    private ScrollView mScrollView;

    private View pbSpinner;

    private FrameLayout detailsMapHolder;

    /**
     * The scroll view is looked up in the activity, so the activity layout must contain
     * R.id.scrollView for the expand and scroll steps to work.
     */
    protected View createMapView() {

        mScrollView = (ScrollView) getActivity().findViewById(R.id.scrollView);

        // Inflated with no parent, so the caller must attach the returned layout itself.
        mMapLayout = (ViewGroup) View.inflate(getActivity(), R.layout.details_map, null);
        mMapView = (NestedScrollMap) mMapLayout.findViewById(R.id.details_map_view);

        return mMapLayout;
    }

    /**
     * The deep map class is loaded by name through reflection, so this file builds without that
     * library. On any reflective failure the exception is only printed and _mapView keeps whatever
     * value it had before; a null one is not attached.
     */
    protected View createDeepMapView() {

        deepMapLayout = (ViewGroup) View.inflate(getActivity(), R.layout.details_deep_map, null);

        mScrollView = (ScrollView) getActivity().findViewById(R.id.scrollView);
        mDeepMapClickOverlay = deepMapLayout.findViewById(R.id.deepMapClickOverlay);

        detailsMapHolder = (FrameLayout)deepMapLayout.findViewById(R.id.deepMapView);
        txtDirections = (TextView)deepMapLayout.findViewById(R.id.txt_directions);
        // Made visible only when routing is enabled; otherwise the text keeps the visibility given
        // in the layout.
        if(DeepMapSettings.getInstance().isRoutingEnable()){
            txtDirections.setVisibility(View.VISIBLE);
        }

        try {
            Class<?> aClass = Class.forName("com.pritelor.deepmaps.MapView");
            // getInstance is static, hence the null target on invoke, and takes the map mode; the
            // result is later cast to View.
            Method getInstance = aClass.getMethod("getInstance" , MapMode.class);
            _mapView = getInstance.invoke(null , MapMode.details);
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        pbSpinner = deepMapLayout.findViewById(R.id.pb_loading);

        if (detailsMapHolder != null && _mapView != null) {
            // Android does not allow adding a view that already has a parent, so the returned view
            // is detached from any earlier container before it goes into the holder.
            ViewGroup parent = (ViewGroup) ((View) _mapView).getParent();
            if (parent != null) {
                parent.removeView((View) _mapView);
            }

            detailsMapHolder.addView((View) _mapView);
        }

        deepMapLayout.setBackgroundColor(getResources().getColor(R.color.white));

        return deepMapLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setupMapView() {

        // Initialize the maps API
        if (mMap == null) {
            try {
                MapsInitializer.initialize(getActivity());
            } catch (Exception e) {
                Log.e(Details_F.class.getSimpleName(), "Map didn't initialize", e);
            }
        }

        // The hosted map view needs its lifecycle calls forwarded; null means no saved map state
        // is restored.
        mMapView.onCreate(null);

        // Get a handle to the map
        mMap = mMapView.getMap();

        // When no map is returned, no listeners, camera position or markers are set up at all.
        if (mMap != null) {

            setUpMap();

            // The map starts as a static preview, with gestures and zoom buttons off until the
            // user taps it.
            mMap.getUiSettings().setAllGesturesEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);

            final View fullScreenButton = getMapLayout().findViewById(R.id.map_btn_full_screen);
            onMapClickListener =  new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng point) {

                    // mapTop becomes the scroll target that brings the map to the top; getY needs
                    // Honeycomb, so older devices use getTop.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) mapTop = getMapLayout().getTop();
                    else mapTop = (int) getMapLayout().getY();

                    // Remove the listener and enable all the gestures
                    mMap.setOnMapClickListener(null);

                    if (CONFIG.detailsMapUseAnimationResize()) {
                        // Grows the map from its current height to the scroll view's visible
                        // height; for example, from 200 to 1000 px, the height is 600 px halfway
                        // through.
                        ResizeHeightAnimation resize = new ResizeHeightAnimation(mMapView, mScrollView.getHeight());
                        resize.setDuration(600);
                        resize.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                                // The scroll runs at both the start and the end because the
                                // content height changes while the animation runs.
                                mScrollView.smoothScrollTo(0, mapTop);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                mScrollView.smoothScrollTo(0, mapTop);
                            }
                        });
                        mMapView.startAnimation(resize);
                    } else {
                        // Without animation the size is set at once, and the scroll waits until
                        // the view reports its new size; the runnable clears itself so it runs
                        // only once.
                        mMapView.setLayoutParams(new RelativeLayout.LayoutParams(mScrollView.getWidth(), mScrollView.getHeight()));
                        mMapView.setOnSizeChangedRunnable(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.scrollTo(0, mapTop);
                                mMapView.setOnSizeChangedRunnable(null);
                            }
                        });

                    }

                    mMapView.setScrollEnabled(true);

                    mMap.getUiSettings().setAllGesturesEnabled(true);
                    mMap.getUiSettings().setZoomControlsEnabled(true);

                    // The visibility of this button is the state that isFullScreenMap reads.
                    fullScreenButton.setVisibility(View.VISIBLE);

                }
            };
            mMap.setOnMapClickListener(onMapClickListener);

            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFullScreenMap();
                }});
            // Resumed here because the map view was created during setup, after the fragment's own
            // onResume may already have run.
            mMapView.onResume();

            // The camera is placed first, then showSmoothMap, a hook that subclasses may fill in.
            prepareMap();
            showSmoothMap();

        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets deep map panning through reflection; a failure is only printed, and panning keeps its
     * previous state.
     */
    private void enableDeepMapPan(boolean enable){
        try {
            Method setPanEnabled = _mapView.getClass().getMethod("setPanEnabled", boolean.class);
            setPanEnabled.invoke(_mapView , enable);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        
    }
    private View mDeepMapClickOverlay;
    private TextView txtDirections;
    /**
     * The deep map also starts collapsed: panning is off, and the overlay is shown to catch taps
     * over the map. The full-screen button is wired only when the fragment is not a dialog. Without
     * a deep map view nothing is set up.
     */
    protected void setupDeepMapView() {

        if (_mapView == null) {
            return;
        }
        enableDeepMapPan(false);
        // The overlay covers the collapsed deep map to catch taps; its click listener is set only
        // once the map is ready.
        mDeepMapClickOverlay.setVisibility(View.VISIBLE);
        txtDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long geoSerial = MapRegion.getMapRegionSerialFromVenueSerial(mVenue.serial());

                // The current map region is set from the venue before the map screen opens with
                // the venue's geo id as its search start.
                MapRegion.setCurrentMapRegionSerial(geoSerial);
                Nav nav = new Nav("/map");
                nav.setStartId(mVenue.getGeoId());
                nav.setStartSearch(true);
                ReplaceInfoUtil.post(nav);

            }});
        // In a dialog the full-screen button gets no click handler.
        if (!isDialog()) {
            View fullScreenButton = deepMapLayout.findViewById(R.id.map_btn_full_screen);
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFullScreenDeepMap();
                }});
        }

        setReadyDelegate();
    }

    /**
     * Hands the deep map a runnable that calls onMapReady with a listener; that listener replaces
     * this fragment with a full deep map fragment.
     */
    private void setReadyDelegate() {

        final View.OnClickListener onClickListener =new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Created by class name, so the class needs a public no-argument constructor;
                    // any reflective failure is only printed and nothing is shown.
                    Fragment basicDeepMapFragment = (Fragment) Class.forName("com.pritelor.deepmaps.BasicDeepMapFragment").newInstance();
                    Bundle args = new Bundle();
                    args.putInt("geo_id" , mVenue.getGeoId());
                    basicDeepMapFragment.setArguments(args);
                    // Replaces this fragment's own container and adds the change to the back
                    // stack, so Back returns to the details page.
                    getFragmentManager().beginTransaction().replace(getId(), basicDeepMapFragment).addToBackStack(null).commit();
                }
                catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }


            }};

        try {

            Runnable onMapReady = new Runnable() {

                @Override
                public void run() {

                    onMapReady(onClickListener);


                }};

            // The ready runnable is passed through reflection; onMapReady runs only when the deep
            // map calls it.
            Method setReadyDelegateOrRun = _mapView.getClass().getMethod("setReadyDelegateOrRun", Runnable.class);
            setReadyDelegateOrRun.invoke(_mapView , onMapReady);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void onMapReady(View.OnClickListener onClickListener){
        pbSpinner.setVisibility(View.GONE);
        moveToAndSelect();
        // In a dialog the overlay gets no listener, so tapping it never opens the full deep map
        // fragment.
        if(!isDialog()) {
            mDeepMapClickOverlay.setOnClickListener(onClickListener);
        }

    }
    /**
     * Centres the deep map on the venue's geo id through reflection; a failure is only printed.
     */
    private void moveToAndSelect() {
        int geoId = mVenue.getGeoId();
        try {
            Method method = _mapView.getClass().getMethod("moveToAndSelect", int.class);
            method.invoke(_mapView, geoId);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes a view's layout height in a straight line between two values over the animation's
     * run.
     */
    public class ResizeHeightAnimation extends Animation {
        final int startHeight;
        final int targetHeight;
        View view;

        public ResizeHeightAnimation(View view, int targetHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            // The start height is read at construction, so the animation should be created just
            // before it starts.
            startHeight = view.getHeight();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // With a start of 1000, a target of 400 and interpolatedTime 0.25, this gives 1000 -
            // 150 = 850.
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);

            // Writes into the view's existing layout params and asks for a new layout on every
            // frame, so the parent resizes with the view.
            view.getLayoutParams().height = newHeight;
            view.requestLayout();

        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that this animation changes the view's bounds.
            return true;
        }
    }


    /**
     * The full-screen state is not stored separately; it is read from the button's visibility and
     * is false when the layout or button is missing.
     */
    public boolean isFullScreenMap(){
        boolean isFullScreen = false;
        ViewGroup mainView = getMapLayout();
        if (mainView != null) {
            // Full map button
            View fullscrBtn = mainView.findViewById(R.id.map_btn_full_screen);
            if (fullscrBtn != null) {
                isFullScreen = (fullscrBtn.getVisibility() == View.VISIBLE);
            }
        }
        return isFullScreen;
    }
    /**
     * Reverses the tap handler: shrinks the map back to the details_map_height size and turns
     * gestures off again; it expects setupMapView to have set mMap.
     */
    public void hideFullScreenMap() {

        ViewGroup mainView = getMapLayout();
        if (mainView != null) {
            // Full map button
            View fullscrBtn = mainView.findViewById(R.id.map_btn_full_screen);
            fullscrBtn.setVisibility(View.GONE);

            if (CONFIG.detailsMapUseAnimationResize()) {
                ResizeHeightAnimation resize = new ResizeHeightAnimation(mMapView, getResources().getDimensionPixelSize(R.dimen.details_map_height));
                resize.setDuration(600);
                mMapView.startAnimation(resize);
            } else {
                mMapView.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.details_map_height)));
            }

            mMap.getUiSettings().setAllGesturesEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMapView.setScrollEnabled(false);
            mMap.setOnMapClickListener(onMapClickListener);
        }
    }

    private int mapTop;
    private Object _mapView;

    /**
     * Returns true whenever the deep map layout exists, even if the map was not expanded, and
     * resets the holder height, overlay, directions link and panning.
     */
    public boolean hideFullScreenDeepMap() {

        boolean out = false;
        ViewGroup mainView = deepMapLayout;
        if (mainView != null) {
            // Full map button

            detailsMapHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT ,
                    getResources().getDimensionPixelSize(R.dimen.details_map_height)));
            detailsMapHolder.invalidate();
            View fullscrBtn = mainView.findViewById(R.id.map_btn_full_screen);
            fullscrBtn.setVisibility(View.GONE);

            txtDirections.setVisibility(View.VISIBLE);

            mDeepMapClickOverlay.setVisibility(View.VISIBLE);
            out = true;
            enableDeepMapPan(false);

            // Posted so the venue is reselected after the holder has been laid out at its new
            // height.
            detailsMapHolder.post(new Runnable() {
                @Override
                public void run() {

                    moveToAndSelect();
                }
            });
        }
        return out;

    }
    private GoogleMap.OnMapClickListener onMapClickListener;
    /**
     * prepare the map, this is meant to be always available and having the
     * smooth transition will be an add on.
     */
    protected void prepareMap() {

        // let's get some info about the venue position

        mMapCenterLat = mVenue.gpsLat();
        mMapCenterLon = mVenue.gpsLong();
        Cursor venueMapC = MapRegion.getMapRegionCursorFromVenueSerial(mVenue.serial());

        if (venueMapC != null) {
            if (venueMapC.moveToFirst()) {
                // The region's zoom plus the configured offset; for example, 14 + 2 gives 16.
                mMapZoomLevel = venueMapC.getInt(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.zoom_level")) + CONFIG.mapZoomOffset();

                if (!isMapValidLatLon()) {
                    mMapCenterLat = venueMapC.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.gps_lat"));
                    mMapCenterLon = venueMapC.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.gps_long"));
                }

                String minZoomStr = venueMapC.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.min_zoom"));
                // An empty or null text gives null; other text is parsed and offset, and
                // non-numeric text throws NumberFormatException.
                mMapZoomMin = TextUtils.isEmpty(minZoomStr) ? null : Integer.parseInt(minZoomStr) + CONFIG.mapZoomMinOffset();

                String maxZoomStr = venueMapC.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.max_zoom"));
                mMapZoomMax = TextUtils.isEmpty(maxZoomStr) ? null : Integer.parseInt(maxZoomStr) + CONFIG.mapZoomMaxOffset();
            }
            // Closed whether or not a row was found.
            venueMapC.close();
        }


        if (!isMapValidLatLon()) {
            mMapCenterLat = INFO.gpsLat();
            mMapCenterLon = INFO.gpsLong();
        }

        // Just in case the venue associated map has zoom level to 0;
        // We have to override it to an average

        if (mMapZoomLevel == 0) {
            mMapZoomLevel = DEFAULT_ZOOM_LEVEL;
        }

        showMap();
    }

    protected void showMap() {

        // Does nothing until there is both a valid center and a map.
        if (isMapValidLatLon() && mMap != null) {

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mMapCenterLat, mMapCenterLon), mMapZoomLevel));

            // try to check if there is an overlay at the for the venue
            // region
            String overlayUrl = MapRegion.getOverlayUrlFromVenueSerial(mVenue.serial());

            populateOverlayFromVenueSerial(overlayUrl, mVenue.serial());

            populateVenueMapMarkers();
        }
    }

    protected ViewGroup getMapLayout() {
        return mMapLayout;
    }

    @Override
    protected long getMapRegionSerial() {
        // Detail screens return 0 here instead of a region serial.
        return 0;
    }

    @Override
    protected void refreshMap() {

    }

    protected void showSmoothMap() {
        // Implement this method to customise the animation
        // for the map
    }

    private boolean isMapValidLatLon() {

        // Unset means either value is null or both are 0.0; for example, a latitude of 0.0 with a
        // longitude of 12.5 still counts as valid.
        return (mMapCenterLat != null && mMapCenterLon != null && (mMapCenterLat != 0.0 || mMapCenterLon != 0.0));
    }

    @Override
    public void onResume() {
        // Each lifecycle callback calls super first, then forwards to the map view only if
        // createMapView has created it.
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null)
            mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null)
            mMapView.onLowMemory();
    }

}
