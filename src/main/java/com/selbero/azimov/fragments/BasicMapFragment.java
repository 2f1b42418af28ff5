package com.selbero.azimov.fragments;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.BasicMap;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;

/**
 * Base fragment for all map Fragments & screens in a project. 
 */
public abstract class BasicMapFragment extends SupportMapFragment
		implements BasicMap, AzimovFragment {
	
	/** Standard logging tag */
	private static final String TAG = "BasicMapFragment";
	
	private Nav mNav;
	
	/** The venue for this map. */
	protected Venue mVenue;

	/** The controller for this map. */
	protected MapController mController;
	
	private boolean mGesturesEnabled = true;
	
	private boolean mZoomControlsEnabled = true;
	
	private DangerousPermissionHelper mPermissionHelper = new DangerousPermissionHelper(
			Manifest.permission.ACCESS_FINE_LOCATION);
	
	/* (non-Javadoc)
	 * @see com.selbero.azimov.interfaces.AzimovFragment#getNav()
	 */
	@Override
	public Nav getNav() {
		return getNavFromArgs();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		
		// Order matters. The venue must be read before getController, because DetailMapFragment
		// builds its controller from mVenue. Settings are applied last, once the controller
		// exists.
		this.getVenueFromArgs();
		mController = getController();
		applySettings();
		
	}
	
	/**
	 * Gets the venue from the serial of the navigation args.
	 */
	private void getVenueFromArgs() {
		try {
			// A non-numeric serial is logged and leaves mVenue null. A serial of zero or below
			// also leaves it null.
			long venueSerial = Long.valueOf(getNavFromArgs().getSerial());
			if (venueSerial > 0) {
				mVenue = new Venue(venueSerial);
			}
		} catch (NumberFormatException e) {
			Log.d(TAG, "getVenueFromArgs");
		}
	}

	/**
	 * Gets the navigation given to this fragment and caches it.
	 * 
	 * @return the navigation, or null if none was given
	 */
	protected Nav getNavFromArgs() {
		// Only a non-null result is cached. While the arguments hold no navigation, every call
		// reads them again.
		if (mNav == null) {
			final Bundle args = getArguments();
			if (args != null) {
				Uri navUri = args.getParcelable("navigation");
				if (navUri != null)
					mNav = new Nav(navUri);
			}
		}
		return mNav;
	}

	@Override
	public void centerMap() {

		// getMap() is null until the map is available; in that case centering is skipped.
		if (getMap() != null) {

			// get the initial map position
			LatLng latLng = this.getInitialMapPosition();
			if (latLng != null) {
				// Zoom comes from the controller, and the position comes from
				// getInitialMapPosition, which subclasses can override.
				float zoom = mController.getZoomLevel();
				getMap().moveCamera(
						CameraUpdateFactory.newLatLngZoom(latLng, zoom));
			}
		}

	}

	/**
	 * Gets the initial position on the map.
	 * 
	 * @return the initial position
	 */
	protected LatLng getInitialMapPosition() {
		return mController.getMapPosition();
	}

	/**
	 * Applies the gesture, zoom control and my-location settings to the map.
	 */
	private void applySettings() {
		setUpMapGestures();
		setUpZoomControls();
		// The my-location layer turns on only if ACCESS_FINE_LOCATION is already granted and the
		// map is ready. No request is made here.
		if(mPermissionHelper.isPermissionEnabledByUser() && isMapReady()) {
			getMap().setMyLocationEnabled(true);
		}
	}

	/* (non-Javadoc)
	 * @see com.selbero.azimov.interfaces.BasicMap#setZoomControlsEnabled(boolean)
	 */
	@Override
	public void setZoomControlsEnabled(boolean enabled) {
		// The flag is stored even when the map is not ready, so applySettings can apply it later.
		mZoomControlsEnabled = enabled;
		setUpZoomControls();
	}
	
	private void setUpZoomControls() {
		if (isMapReady()) {
			getMap().getUiSettings().setZoomControlsEnabled(mZoomControlsEnabled);
		}
	}
	
	private boolean isMapReady() {
		return getMap() != null;
	}

	/* (non-Javadoc)
	 * @see com.selbero.azimov.interfaces.BasicMap#setGesturesEnabled(boolean)
	 */
	@Override
	public void setGesturesEnabled(boolean enabled) {
		// As with zoom controls, the flag is kept so applySettings can apply it once the map
		// exists.
		mGesturesEnabled = enabled;
		setUpMapGestures();
	}
	
	private void setUpMapGestures() {
		if (isMapReady()) {
			getMap().getUiSettings().setAllGesturesEnabled(mGesturesEnabled);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.selbero.azimov.interfaces.BasicMap#getMapFragment()
	 */
	@Override
	public SupportMapFragment getMapFragment() {
		return this;
	}
	
	/**
	 * Return the controller for this map.
	 * @return the controller
	 */
	protected abstract MapController getController();
	
	/* (non-Javadoc)
	 * @see com.selbero.azimov.interfaces.AzimovFragment#onBackPress()
	 */
	@Override
	public boolean onBackPress() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.selbero.azimov.interfaces.AzimovFragment#getTitle()
	 */
	@Override
	public CharSequence getTitle() {
		return getNavFromArgs() != null ? getNavFromArgs().getTitle() : null;
	}

	@Override
	public Context getApplicationContext() {
		return getActivity() != null ?
				getActivity().getApplicationContext() :
					Controller.getContext();
	}

	/* (non-Javadoc)
	 * @see com.selbero.azimov.interfaces.AzimovFragment#getFragmentPlacement()
	 */
	@Override
	public FragmentPlacement getFragmentPlacement() {
		// Map screens default to SLAVE placement, unlike the INDEPENDENT default in Azimov_F.
		return FragmentPlacement.SLAVE;
	}
	
	/* (non-Javadoc)
	 * @see com.selbero.azimov.interfaces.AzimovFragment#getRightDrawer()
	 */
	@Override
	public Fragment getRightDrawer() {
		return null;
	}

	@Override
	public void onPlacementChanged(FragmentPlacement p) {
	}

}
