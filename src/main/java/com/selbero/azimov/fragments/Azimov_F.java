package com.selbero.azimov.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.ActionBarProgressControllerImpl;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.Log;

/**
 * All Fragments within the app inherit from this. 
 */
public abstract class Azimov_F extends Fragment implements
		AzimovHelper_F.helper, AzimovFragment {

	/**
	 * The google analytics page name. Will only be tracked if set.
	 */
	protected String mGAPageUri;

	/**
	 * The handler for this fragment.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The progress action token.
	 */
	private int mProgressToken;

	/**
	 * True if this fragment has paused.
	 */
	protected boolean hasPaused = false;
	
	protected boolean mGATrackPage = false;

	/* (non-Javadoc)
	 * @see com.selbero.azimov.interfaces.AzimovFragment#getNav()
	 */
	@Override
	public Nav getNav() {
		return getNavFromArgs();
	}

	/**
	 * Applies the theme background to the view if requested.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (useThemeBackground()) {
			
			Reflect.setViewBackgroundDrawable(getView(), 
					Theme.DrawableBuilder.with(getActivity())
					.res(R.color.default_main_bg).build());

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initDataset runs before the analytics check, so a subclass can set mGAPageUri and
		// mGATrackPage there and have the screen tracked in this same call.
		initDataset(savedInstanceState);

		// if google analytics has a uri, track it
		if (!TextUtils.isEmpty(mGAPageUri) && mGATrackPage) {
			// Screen views need both a non-empty uri and mGATrackPage; events sent through
			// GATrackEvent need only the uri.
			Analytics.getInstance().
				trackScreen(mGAPageUri);
		}
		
		if (registerBusProviderOnCreateOnDestroy()) {
			// Paired with the unregister in onDestroyView. A subclass should enable only one of
			// the two register hooks so each registration has one matching unregister.
			BusProvider.getInstance().register(this);
		}
	}

	/**
	 * Gets the navigation given to this fragment.
	 * 
	 * @return the navigation, or null if none was given
	 */
	public Nav getNavFromArgs() {
		Nav nav = null;
		final Bundle args = getArguments();
		if (args != null) {
			// Navigation arrives as a Uri parcelable under "navigation". A new Nav is built on
			// every call and is not cached.
			Uri navUri = args.getParcelable("navigation");
			if (navUri != null) {
				nav = new Nav(navUri);
			}
		}
		return nav;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (registerBusProviderOnResumeOnPause()) {
			BusProvider.getInstance().register(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stays true after the first pause; nothing in this class clears it.
		this.hasPaused = true;

		if (registerBusProviderOnResumeOnPause()) {
			// Mirrors the registration in onResume; the hook must return the same value at both
			// points to keep the bus calls balanced.
			BusProvider.getInstance().unregister(this);
		}
	}

	/**
	 * Should this fragment use a theme background.
	 */
	protected boolean useThemeBackground() {
		return false;
	}

	/**
	 * Init the data set.
	 */
	protected void initDataset(Bundle savedInstanceState) {
	}

	/**
	 * Track a google analytics event.
	 * @param action the event action
	 * @param label the event label
	 */
	protected void GATrackEvent(String action, String label) {
		// Without a page uri, events are dropped.
		if (!TextUtils.isEmpty(mGAPageUri)) {
			Analytics.getInstance().trackEvent(mGAPageUri,
					action, label);
		}
	}

	/**
	 * Initialize analytics.
	 */
	protected void initGA() {
	}

	@Override
	public void showActivityIndicator() {
		showActivityIndicators(1);
	}

	@Override
	public void showActivityIndicators(int numActivities) {
		// Each call overwrites mProgressToken, so hideActivityIndicator stops only the progress
		// started by the most recent call.
		mProgressToken = ActionBarProgressControllerImpl.startProgressBarGetToken();

	}

	@Override
	public void hideActivityIndicator() {
		ActionBarProgressControllerImpl.stopProgressBar(mProgressToken);
	}

	@Override
	public void hideActivityIndicators() {
		hideActivityIndicator();
	}

	@Override
	public void setSupportProgress(long length, long total) {
		AzimovHelper_F.setSupportProgress(getActivity(), mHandler, length, total);
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

	/**
	 * Default title, taken from the navigation.
	 * @return the title, or null without a navigation
	 */
	@Override
	public CharSequence getTitle() {
		Nav nav = getNavFromArgs();
		return nav != null ? nav.getTitle() : null;
	}

	@Override
	public Context getApplicationContext() {
		// getActivity() is null while detached, so the Controller's context is used then.
		return getActivity() != null ? 
				getActivity().getApplicationContext() :
					Controller.getInstance().getApplicationContext();
	}

	/**
	 * Get the fragment placement.
	 * @return the FragmentPlacement
	 */
	@Override
	public FragmentPlacement getFragmentPlacement() {		
		return FragmentPlacement.INDEPENDENT;
	}

	@Override
	public void onPlacementChanged(final FragmentPlacement p) {
	}	

	@Override
	public Fragment getRightDrawer() {
		return null;
	}

	/**
	 * Should this fragment register its bus on create and unregister it on destroy.
	 * @return true if it should
	 */
	@Override
	public boolean registerBusProviderOnCreateOnDestroy() {
		return false;
	}
	
	/**
	 * Should this fragment register its bus on resume and unregister it on pause.
	 * @return true if it should
	 */
	@Override
	public boolean registerBusProviderOnResumeOnPause() {
		return false;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (registerBusProviderOnCreateOnDestroy()) {
			try {
				// Errors from the bus are caught and logged so teardown always continues.
				BusProvider.getInstance().unregister(this);
			} catch (IllegalArgumentException e) {
				Log.e(this, "onDestroyView", e);
			}
		}
	}

}
