/*
 * Shows one venue on a map. The superclass's onActivityCreated reads the venue from the navigation
 * arguments and builds a DetailMapController through getController; this class then initializes
 * the controller and hands it the map. The controller reports back through mOnDataReadyListener:
 * onPinReady adds markers keyed by venue id, and onDataReady centers the map and makes info-window
 * clicks post a replace-info event for the matching venue.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbero.azimov.controllers.DetailMapController;
import com.selbero.azimov.interfaces.DetailMap;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.interfaces.OnMapDataReadyListener;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a detail map.
 *
 */
public class DetailMapFragment extends BasicMapFragment implements
		DetailMap {
	
	private GoogleMap.OnMapClickListener mMapClickListener = new GoogleMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng latLng) {
		}
	};

	/**
	 * Notifies us when the data is ready.
	 */
	protected OnMapDataReadyListener mOnDataReadyListener = new OnMapDataReadyListener() {

		/** Keeps track of the marker for future reference */
		private Map<Long, Marker> mMarkerMap = new HashMap<Long, Marker>();

		@Override
		public void onDataReady() {
			centerMap();
			getMap().setOnInfoWindowClickListener(
					new GoogleMap.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick(Marker marker) {

							// Looks up the clicked marker's venue id by scanning every stored
							// marker, so a marker not in the map posts nothing.
							for (Map.Entry<Long, Marker> entry : mMarkerMap
									.entrySet()) {
								if (marker.equals(entry.getValue())) {

									// post replace info
									ReplaceInfoUtil.post(new Venue(entry.getKey()));
								}
							}
							
							
						}
					});
		}

		@Override
		public void onPinReady(MarkerOptions opt, long venueId) {
			GoogleMap map = getMap();
			if (map != null) {
				Marker marker = map.addMarker(opt);

				// put returns the marker already stored for this id, so removing it keeps one
				// marker per venue; a second pin for venue 7 replaces the first.
				Marker oldMarker = mMarkerMap.put(venueId, marker);
				if (oldMarker != null) {
					oldMarker.remove();
				}
			}
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getMap().setOnMapClickListener(mMapClickListener);
		// mController is assigned by super.onActivityCreated, so this must come after that call.
		mController.initMaps(getActivity());
		mController.setOverlay(getMap());		
	}

	@Override
	protected MapController getController() {
		// Runs after the venue is read, so mVenue is null if the serial was not a number or not
		// positive.
		return new DetailMapController(mVenue, mOnDataReadyListener);
	}

	@Override
	public boolean onBackPress() {
		if (isSlave()) {
			// go back to wherever we came from.
			getActivity().getSupportFragmentManager()
					.popBackStackImmediate();
			return true;
		}
		return super.onBackPress();
	}

	/**
	 * Returns true if we are a slave.
	 * @return true if the "side" argument is "slave"
	 */
	protected final boolean isSlave() {
		final Bundle args = this.getArguments();
		// Without arguments side is "", so the fragment is not a slave and back press returns
		// false.
		final String side = (args != null) ? args
				.getString("side") : "";
		return "slave".equals(side);
	}

}
