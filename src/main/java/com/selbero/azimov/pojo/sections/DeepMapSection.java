/*
 * Builds a details-screen section that shows a venue on an embedded map, using one of two map
 * libraries whose classes are loaded and called only by reflection, chosen once by
 * DeepMapSettings. The constructor resolves the venue and, for events, scans sibling events on a
 * background thread; getStatus hides the section unless the venue exists and every sibling shares
 * it. initView inflates the layout, then calls createMapView, setReadyDelegate and attachMapView
 * in that order. On the Heidelberg path the map's ready delegate calls onMapReady. On the ArcGIS
 * path a download thread leads through arcGisDbReady (populateMap) and arcGisMapReady
 * (addLayersToMap) to onMapReady, which hides the spinner, selects the venue and wires the click
 * overlay.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelor.core.AppError;
import com.pritelor.core.util.Log;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.enums.MapMode;
import com.selbero.azimov.interfaces.ArcGisDbListener;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DataObjectUtil;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.util.alert.AlertUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

public class DeepMapSection extends DetailsSectionImpl implements ArcGisDbListener, LifeCycleObserver {

	/**
	 * Class.toString yields "class " followed by the qualified name, so log lines carry that
	 * prefix; only the missing-venue log in moveToAndSelect uses it.
	 */
	private static final String TAG = DeepMapSection.class.toString();

    /**
     * May be null when the data object has no venue; getStatus then reports NOT_ATTACHED and every
     * click handler here does nothing.
     */
    private final Venue mVenue;
    /**
     * Read once, so a section never mixes the two reflective map paths even if the setting changes
     * later.
     */
    private final boolean mMapIsHeidelberg;

    /**
     * Typed as Object because its class is loaded by name. It comes from a static getInstance on
     * the Heidelberg path or a constructor on the ArcGIS path, and stays null if loading fails. It
     * must be a View for attachMapView's casts.
     */
    private Object _mapView;

    private View pbSpinner;
    /**
     * Gets a click listener from this class only in onMapReady, so before the map is ready it has
     * none set here.
     */
    private View mDeepMapClickOverlay;
    private TextView txtDirections;
    private FrameLayout detailsMapHolder;

    /**
     * Exists only on the ArcGIS path. The listener callbacks compare their db argument to it by
     * identity; it stays null if the tiles URL or class is unavailable.
     */
    private Object mArcGisDb;

    /**
     * Starts true and is only ever set false by the sibling scan, which then stops reading rows.
     */
    private boolean mSameVenueForAllSiblings;

    public DeepMapSection(final Cursor info, final DetailsView detailsView,
                          final DataObject dataObject) {
        super(info, detailsView, dataObject);

        mVenue = DataObjectUtil.getVenueFromObject(dataObject);
        mMapIsHeidelberg = DeepMapSettings.getInstance().isHeidelberg();

        mSameVenueForAllSiblings = true;

        // The sibling scan runs on a worker thread, the loader being made here on the UI thread.
        // notifySectionUpdate is posted back to the UI thread afterwards so the listener can query
        // getStatus again once mSameVenueForAllSiblings is final.
        if (dataObject instanceof Event) {
            final Event event = (Event) dataObject;

            FragmentActivity activity = getActivity();
            if(activity != null) {
                // With no activity or no loader the scan never runs and the flag stays true, so
                // the section is shown.
                final SqlCursorLoader loader = event.selfAndSiblingsCursorLoader(activity);
                if (loader != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Cursor cursor = loader.loadInBackground();

                            // Zero marks "no venue seen yet". For serials 12, 12, 15 the first row
                            // stores 12, the second matches, and the third sets the flag false,
                            // ending the loop.
                            long instancesVenueSerialId = 0l;
                            // The flag is in the loop condition, so rows after the first mismatch
                            // are never read.
                            while (cursor.moveToNext() && mSameVenueForAllSiblings) {
                                // are all the venues the same ?
                                long venueSerialId = cursor.getLong(Event.getProjectionEvents().index("venue.serial"));
                                if (instancesVenueSerialId == 0) {
                                    // first one
                                    instancesVenueSerialId = venueSerialId;
                                } else if (instancesVenueSerialId != venueSerialId) {
                                    // second one, but different venue
                                    mSameVenueForAllSiblings = false;
                                }
                            }
                            cursor.close();

                            Util.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifySectionUpdate();
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    public Status getStatus() {
        // Non-event types ignore the sibling flag. For an event, the flag is still true until the
        // scan finishes, so the section starts out with the parent's status and may later switch
        // to NOT_ATTACHED.
        if (mVenue != null && mVenue.exist() && (!isType(DetailsType.EVENT) || mSameVenueForAllSiblings)) {
            return super.getStatus();
        } else {
            return Status.NOT_ATTACHED;
        }
    }

    @Override
    protected View initView() {

		Log.d(this, "Init Deep Map Section");

        // Inflated without a parent; the caller attaches the returned view, which may be this
        // layout or the wrapper built below.
        final ViewGroup deepMapLayout = (ViewGroup) View.inflate(getContext(), R.layout.details_deep_map, null);

        initGlobalViews(deepMapLayout);

        // set deep map's logo, if there is one
        Drawable deepMapsLogo = Reflect.getResourceDrawable(getContext(), "map_logo");

        if (deepMapsLogo != null) {
            ImageView mapLogoIV = (ImageView) deepMapLayout.findViewById(R.id.map_logo);
            mapLogoIV.setVisibility(View.VISIBLE);
            mapLogoIV.setImageDrawable(deepMapsLogo);
        }

        // Must run before setReadyDelegate and attachMapView, which both invoke methods on
        // _mapView.
        createMapView();

        // A null map means its library class could not be loaded; the alert shows in every build
        // and the layout is returned with no map or listeners.
        if (_mapView == null) {
            // Error
            AlertUtil.getPopupAlert()
                    .text("Deep Maps libraries not added to the project")
                    .show();
        } else {
            try {
                // If this throws, the map is never attached and the bare layout is returned; the
                // alert then appears only in debug builds.
                setReadyDelegate();

            } catch (Exception e) {
                e.printStackTrace();
                if (Util.isDebugBuild()) {
                    AlertUtil.getPopupAlert()
                            .text("Deep Maps libraries not added to the project")
                            .show();
                }
                return deepMapLayout;
            }

            // The Heidelberg map comes from a getInstance call and may already sit in another
            // parent, so attachMapView detaches it before adding it here.
            attachMapView();

            deepMapLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));

            // The directions link needs both a venue and routing enabled; otherwise it keeps its
            // layout visibility.
            if (mVenue != null && DeepMapSettings.getInstance().isRoutingEnable()) {
                txtDirections.setVisibility(View.VISIBLE);
                txtDirections.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            // Makes the venue's map region current before posting /map, with the
                            // venue's geo id as start and search turned on.
                            long mapRegionSerial = MapRegion.getMapRegionSerialFromVenueSerial(mVenue.serial());

                            MapRegion.setCurrentMapRegionSerial(mapRegionSerial);

                            Nav nav = new Nav("/map");
                            nav.setStartId(mVenue.getGeoId());
                            nav.setStartSearch(true);
                            ReplaceInfoUtil.post(nav);
                        }

                    }
                });
            }

            //if we are dealing w/a schedule, make sure we're showing the venue somewhere
            if (isType(DetailsType.EVENT) || isType(DetailsType.INDEX)) {
                LinearLayout ll = new LinearLayout(getContext());
                ll.setOrientation(LinearLayout.VERTICAL);

                //add the venue to this section
                if (mVenue != null) {
                    View venueItem = ViewUtil.MakeRowItem.with(getContext(), mVenue.name())
                            .setSubtitle(mVenue.subtitle())
                            .setThumbnailDefault(ViewUtil.getPlaceholderDrawable(getContext(), ViewUtil.PLACEHOLDER_TYPE.VENUE))
                            .setThumbnailUrl(mVenue.picture_url())
                            .setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ReplaceInfoUtil.post(mVenue);
                                }
                            }).getView();
                    ll.addView(venueItem);
                }

                //add the map
                ll.addView(deepMapLayout);

                return ll;
            }
        }

        return deepMapLayout;
    }

    /**
     * Must run before createMapView's successors, since attachMapView and onMapReady use these
     * fields.
     */
    private void initGlobalViews(ViewGroup container) {
        mDeepMapClickOverlay = container.findViewById(R.id.deepMapClickOverlay);
        detailsMapHolder = (FrameLayout) container.findViewById(R.id.deepMapView);
        txtDirections = (TextView) container.findViewById(R.id.txt_directions);
        pbSpinner = container.findViewById(R.id.pb_loading);
    }

    /**
     * Create the deep map view, via reflection, for the configured map type
     */
    private void createMapView() {
    	
        if (mMapIsHeidelberg) {
            try {
                Class c = Class.forName("com.pritelor.deepmaps.MapView");
                Method m = c.getMethod("getInstance", MapMode.class);
                // getInstance is static, so it is invoked with a null receiver, asking for a map
                // in details mode.
                _mapView = m.invoke(null, MapMode.details);

                m = c.getMethod("setActiveTime", long.class);
                long startTime = getEventStartTime();

                // Non-events give -1 and skip this; an event starting at 90,000 ms is passed as
                // 90.
                if(startTime > 0) {
                	//Heidelberg Maps set the active time in seconds, not milliseconds
					m.invoke(_mapView, startTime / 1000);
				}
            } catch (Exception e) {
            	// Any failure is only logged; _mapView may be set even if setActiveTime failed, or
            	// null if the class was missing.
            	Log.e(this, Log.currentMethodName(), e);
            }
		} else {
            try {
                Class c = Class.forName("com.esri.android.map.MapView");
                Constructor con = c.getConstructor(Context.class);
                _mapView = con.newInstance(getContext());
                //rotate the map by the configured angle
                Method m = _mapView.getClass().getMethod("setRotationAngle", double.class);
                // -90 is the fallback handed to Settings.getDouble when no angle is configured.
                m.invoke(_mapView, Settings.getDouble("CONFIG_arcgis_map_rotation_angle", -90));

                m = _mapView.getClass().getMethod("setMapBackground", int.class, int.class, float.class, float.class);
				// Passes white for both colour arguments and zero for both float arguments.
				m.invoke(_mapView, Color.WHITE, Color.WHITE, 0, 0);

                m = _mapView.getClass().getMethod("setAllowRotationByPinch", boolean.class);
                // Pinch rotation is turned off, so the configured angle stays fixed.
                m.invoke(_mapView, false);
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
		}
    }

    /**
     * Returns -1 for anything that is not an Event; callers act only on values above zero.
     */
    private long getEventStartTime() {
        if(mDataObject instanceof Event) {
            return ((Event) mDataObject).getStartTimeMilliseconds();
        }

        return -1;
    }

    private void attachMapView() {

        // Does nothing if the layout had no holder, and nothing if the map is already in this
        // holder.
        if(detailsMapHolder != null) {
            ViewGroup mapParent = (ViewGroup) ((View) _mapView).getParent();
            if(mapParent != detailsMapHolder) {
                if(mapParent != null) {
                    mapParent.removeView((View) _mapView);
                }
                detailsMapHolder.addView((View) _mapView);
            }

        }

    }

    /**
     * Set the click handler on the map once it is ready
     */
    private void setReadyDelegate() {
        if (mMapIsHeidelberg) {
        	// On the Heidelberg path a tap opens /deepmap at the venue's geo id, carrying the
        	// event start time when it is positive.
        	final OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mVenue != null) {
                        Nav nav = new Nav("/deepmap");
                        long startTime = getEventStartTime();
                        if(startTime > 0) {
                            nav.setTime(startTime);
                        }
                        nav.setGeoId(mVenue.getGeoId());
                        ReplaceInfoUtil.post(nav, true);
					}
				}
			};

            Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
                    onMapReady(onClickListener);
				}
            };

            try {
                Method m = _mapView.getClass().getMethod("setReadyDelegateOrRun", Runnable.class);
                // The runnable hands the listener to onMapReady; when it runs is left to the map's
                // setReadyDelegateOrRun.
                m.invoke(_mapView, runnable);
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
		} else {
            // Null unless the venue has a map region whose first row yields a tiles URL.
            String tilesUrl = null;
            if(mVenue != null) {
                //get the map region for the venue
                Cursor mapRegionCursor = MapRegion.getMapRegionCursorFromVenueSerial(mVenue.serial());
                if(mapRegionCursor != null) {
                    if(mapRegionCursor.moveToFirst()) {
                        tilesUrl = mapRegionCursor.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.tiles_url"));
                    }
                    mapRegionCursor.close();
                }
            }//end venue != null

            try {
                // A null tilesUrl makes new URL throw MalformedURLException, so the catch below
                // runs, mArcGisDb stays null and onMapReady(null) follows.
                URL url = new URL(tilesUrl);
                Class c = Class.forName("com.pritelor.arcgismaps.ArcGisDB");
                Constructor con = c.getConstructor(Context.class, URL.class);
                mArcGisDb = con.newInstance(getContext(), url);

                // downloadIfNeeded runs off the UI thread with this section as listener; its
                // result comes back through arcGisDbReady.
                Thread downloadThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Method m = mArcGisDb.getClass().getMethod("downloadIfNeeded", ArcGisDbListener.class);
                            m.invoke(mArcGisDb, DeepMapSection.this);
                        } catch (Exception e) {
                            Log.e(this, Log.currentMethodName(), e);
                        }
                    }
                });

                downloadThread.start();

            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }

            // Covers every construction failure: the overlay gets a null listener, and
            // moveToAndSelect's ArcGIS calls fail inside their try blocks and are only logged.
            if (mArcGisDb == null) {
                //Error
                onMapReady(null);
            }
        }
	}

	@Override
	public void arcGisDbReady(Object db, AppError error) {

		// Callbacks from any other ArcGisDB instance are ignored.
		if (db == mArcGisDb) {
			if (error == null) {
				try {
					Method m = mArcGisDb.getClass().getMethod("populateMap", ArcGisDbListener.class);
					// Second step of the chain; populateMap reports back through arcGisMapReady
					// with this section as listener.
					m.invoke(mArcGisDb, this);
				} catch (Exception e) {
                    Log.e(this, Log.currentMethodName(), e);
				}
			} else {
				// On error onMapReady is not called, so the spinner stays visible and the overlay
				// keeps no listener.
				AppError.showError(error);
			}
		}
	}

	@Override
	public void arcGisMapReady(Object db, AppError error) {

		if (db == mArcGisDb) {
			if (error == null) {
                try {
                    // The method is looked up with the map view's runtime class, so the parameter
                    // type must match that class exactly.
                    Method m = mArcGisDb.getClass().getMethod("addLayersToMap", _mapView.getClass());
                    m.invoke(mArcGisDb, _mapView.getClass().cast(_mapView));
                } catch (Exception e) {
                    Log.e(this, Log.currentMethodName(), e);
                }

				// set click custom view
				OnClickListener onClickListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mVenue != null) {
							// On the ArcGIS path a tap opens /arcgis_map for this venue.
							Nav nav = new Nav("/arcgis_map", mVenue);
							ReplaceInfoUtil.post(nav, true);
						}
					}
				};
				
				onMapReady(onClickListener);

			} else {
				AppError.showError(error);
			}
		}
	}

	@Override
	public void arcGisFeatureSelected(Object db, Object info) {
	}

	/**
	 * Each of the three calls has its own try, so a failure in floor selection or highlighting
	 * does not stop the zoom.
	 */
	@Override
	public void arcGisVenueFeatureSelected(Object db, Object feature) {

        try {
            Method m = mArcGisDb.getClass().getMethod("selectFloorForFeature", Object.class);
            m.invoke(mArcGisDb, feature);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        try {
            Method m = mArcGisDb.getClass().getMethod("highlightRoomWithFeature", _mapView.getClass(), Object.class);
            m.invoke(mArcGisDb, _mapView.getClass().cast(_mapView), feature);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        try {
            Method m = mArcGisDb.getClass().getMethod("zoomToRoomWithFeature", _mapView.getClass(), Object.class, int.class);
            m.invoke(mArcGisDb, _mapView.getClass().cast(_mapView), feature, 0);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    /**
     * All lifecycle hooks are empty; this section does nothing itself on these events.
     */
    @Override
    public void onCreate(final Bundle savedState) {
        // do nothing
    }

    @Override
    public void onRestore(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onSave(Bundle outState) {
        // do nothing
    }

    @Override
    public void onStop() {
        // do nothing
    }

    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public void onRestart() {
        // do nothing
    }

    @Override
    public void onResume() {
        // do nothing
    }

    @Override
    public void onPause() {
        // do nothing
    }

    @Override
    public void onDestroy() {
        // do nothing
    }

    /**
     * Returning false leaves the back press unconsumed.
     */
    @Override
    public boolean onBackPress() {

        return false;
    }

    /**
     * Runs as the last step of either path; a null listener leaves the overlay without a click
     * handler.
     */
    private void onMapReady(OnClickListener onClickListener) {

        Log.d(this, "onMapReady in details screen");
        disableMapPan();
        pbSpinner.setVisibility(View.GONE);
        moveToAndSelect();
		mDeepMapClickOverlay.setOnClickListener(onClickListener);
	}

    private void disableMapPan() {

        // Only the Heidelberg map has panning turned off; the ArcGIS map keeps its default.
        if (mMapIsHeidelberg) { //disable pan for heidelberg
            try {
                Method m = _mapView.getClass().getMethod("setPanEnabled", boolean.class);
                m.invoke(_mapView, false);
            } catch(NoSuchMethodException nse) {
                nse.printStackTrace();
            } catch (InvocationTargetException ite) {
                ite.printStackTrace();
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            }

        }
	}

	private void moveToAndSelect() {
        if (mVenue != null) {
            // The Heidelberg map moves to and selects the venue's geo id directly.
            if (mMapIsHeidelberg) {
                int geoId = mVenue.getGeoId();
                try {
                    Method m = _mapView.getClass().getMethod("moveToAndSelect", int.class);
                    m.invoke(_mapView, geoId);
                } catch(NoSuchMethodException nse) {
                    nse.printStackTrace();
                } catch (InvocationTargetException ite) {
                    ite.printStackTrace();
                } catch (IllegalAccessException iae) {
                    iae.printStackTrace();
                }
			} else {
                try {
                    // Earlier highlights are cleared before selectVenue, which receives this
                    // section as its ArcGisDbListener.
                    Method unselect = mArcGisDb.getClass().getMethod("unhighlightAllRooms", _mapView.getClass());
                    unselect.invoke(mArcGisDb, _mapView.getClass().cast(_mapView));
                } catch (Exception e) {
                    Log.e(this, Log.currentMethodName(), e);
                }

                try {
                    Method m = mArcGisDb.getClass().getMethod("selectVenue", Venue.class, ArcGisDbListener.class);
                    m.invoke(mArcGisDb, mVenue, DeepMapSection.this);
                } catch (Exception e) {
                    Log.e(this, Log.currentMethodName(), e);
                }
			}
		} else {
			// Reached when the data object resolved to no venue, though the map still became
			// ready.
			Log.e(TAG, "Venue for this event possibly misconfigured");
		}
	}
}
