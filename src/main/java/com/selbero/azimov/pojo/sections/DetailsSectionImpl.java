package com.selbero.azimov.pojo.sections;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pritelor.core.util.Log;
import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.listeners.SectionUpdateListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DataObjectUtil;
import com.selbero.azimov.util.DetailsUtil;
import com.selbero.azimov.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation class for any DetailsSection.  Implements the bare bones stuff
 * needed.  No loader is present, nor any view initialization.
 */
public abstract class DetailsSectionImpl implements DetailsSection {
	
	/**
	 * Tag used for this class's own log calls.
	 */
	private static final String TAG = "DetailsSectionImpl";
	
	/**
	 * Keep an id generator for our loaders
	 */
	private static AtomicInteger SECTION_LOADER_ID = new AtomicInteger(999);

	protected DetailsType mDetailsType;
	
	/**
	 * The information about this section from the DB.  It will be passed in
	 * on creation and derived classes can do whatever they want with this.
	 */
	protected final Cursor mSectionInfo;

	/**
	 * Keep a reference to the Activity that created us
	 */
	protected final WeakReference<FragmentActivity> mActivity;

	protected Context mContext;
	
	/**
	 * The data object this section is based on.
	 */
	protected final DataObject mDataObject;
	
	/**
	 * The current Nav object so that derived classes can analyze.
	 */
	protected final Nav mNav;
	
	/**
	 * The root View that any implementation of this class must create
	 */
	protected View mView;
	
	/**
	 * The title of this Section
	 */
	protected final String mHeaderTitle;
	
	protected final DetailsDisplay.EStyle mStyle;
	
	protected JSONObject mStyleOptions = new JSONObject();
	
	protected long mSerial;
	
	/**
	 * Optional callback listener
	 */
	protected SectionUpdateListener mUpdateListener = new SectionUpdateListener() {
		@Override
		public void onSectionUpdate(DetailsSection section) {
		}
	};
	
	private List<TextView> mTitles;
	private List<TextView> mSubtitles;

	private int mLoaderId;
	
	public DetailsSectionImpl(final Cursor info, final DetailsView detailsView,
			final DataObject dataObject) {
		super();
		
		mTitles = new ArrayList<TextView>();
		mSubtitles = new ArrayList<TextView>();
		// Taken once per instance; the id never changes for the life of the section.
		mLoaderId = SECTION_LOADER_ID.getAndIncrement();
		
		// store off the info
		mSectionInfo = info;
		
		// get the activity
		final Activity activity = detailsView.getActivity();
		// Held weakly so a section does not keep a finished activity alive. getActivity can return
		// null at any time.
		mActivity = new WeakReference<FragmentActivity>(detailsView.getActivity());
		
		// if we have activity, get and store context
		if (activity != null) {
			// The application context outlives the activity. If the activity is null here,
			// mContext stays null and getContext returns null.
			mContext = activity.getApplicationContext();
		}
		
		// store data object
		mDataObject = dataObject;
		
		// store og nav
		mNav = detailsView.getNav();
		
		// store the title
		String title = mSectionInfo.getString(1);
		// A null or empty title becomes "", so mHeaderTitle is never null.
		if (TextUtils.isEmpty(title)) {
			title = "";
		}
		mHeaderTitle = title;
		
		// store style
		final String styleStr = mSectionInfo.getString(2);
		// The cursor must already be positioned on a row with columns 1, 2, 4, 5 and 6.
		mStyle = (DetailsDisplay.EStyle) DetailsDisplay.DisplayStyle.with(styleStr).getStyle();
		
		// create the style options obj
		final String styleOptions = info.getString(4);
		// Empty or invalid JSON keeps the empty default, so mStyleOptions is never null.
		createStyleOptions(styleOptions);

		// column 5 is read but unused
		mSectionInfo.getString(5);

		mSerial = info.getLong(6);
		
		// set the details type on this object
		setDetailsType();
	}
	
	@Override
	public void onRefresh() {
		if (mView != null) {
			toggleVisibilityFromStatus();	
		}
	}
	
	@Nullable
	protected FragmentActivity getActivity() {
		return mActivity.get();
	}

	@Override
	public String getHeaderTitle() {
		return mHeaderTitle;
	}
	
	/**
	 * Create the style options object
	 */
	private void createStyleOptions(final String strOptions) {
		if (!TextUtils.isEmpty(strOptions)) {
			try {
				mStyleOptions = new JSONObject(strOptions);						
			} catch (JSONException e) {
				Log.e(TAG, "createStyleOptions", e);
			}
		}
	}

	/**
	 * Return the GA string (currently always empty)
	 */
	protected final String getGAString() {
		return "";
	}
	
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		return null;
	}

	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		
	}

	public void onLoaderReset(final Loader<Cursor> loader) {
		
	}

	@Override
	public void cleanUp() {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.getSupportLoaderManager().destroyLoader(mLoaderId);	
		}
	}

	/**
	 * If no check matches, mDetailsType stays null.
	 */
	protected void setDetailsType() {
		if (DataObjectUtil.isEvent(mDataObject)) {
			mDetailsType = DetailsType.EVENT;
		} else if (DataObjectUtil.isIndex(mDataObject)) {
			mDetailsType = DetailsType.INDEX;
		} else if (DataObjectUtil.isVenue(mDataObject)) {
			mDetailsType = DetailsType.VENUE;
		} else if (DataObjectUtil.isAttendee(mDataObject)) {
			mDetailsType = DetailsType.ATTENDEE;
		} else if (DataObjectUtil.isLead(mDataObject)) {
			mDetailsType = DetailsType.LEAD;
		} else if (DataObjectUtil.isMeeting(mDataObject)) {
			// Meetings are given the LEAD type as well.
			mDetailsType = DetailsType.LEAD;
		}
	}
	
	/**
	 * Relies on setDetailsType having assigned a type, since equals is called on mDetailsType.
	 */
	protected final boolean isType(final DetailsType type) {
		return mDetailsType.equals(type);
	}
	
	protected void restartLoader() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// This section is passed as the loader callbacks. Any exception is printed and
			// otherwise ignored.
			try {
				activity.getSupportLoaderManager().restartLoader(mLoaderId, null, DetailsSectionImpl.this);	
			} catch (Exception e) { 
				e.printStackTrace(); 
			}
		}
	}

	@Override
	public final long getId() {
		return mSerial;
	}
	
	@Override
	public final DetailsDisplay.EStyle getStyle() {
		return mStyle;
	}
	
	/**
	 * Top level create view: builds the view via initView, sets its visibility
	 * and applies the theme.
	 */
	public final View createView() {
		// initView must run first: toggleVisibilityFromStatus and applyTheme both use mView.
		mView = initView();
		
		toggleVisibilityFromStatus();
		
		// Only title views registered through addTitle during initView are themed.
		if (shouldThemeView()) {
			DetailsUtil.applyTheme(mView, mTitles, mSubtitles);
		}
		
		return mView;
	}
	
	/**
	 * Add title view to the list.  If this is not called, we don't know that
	 * there is a title view and can't apply the proper theme
	 */
	protected final void addTitle(final TextView title) {
		mTitles.add(title);
	}
	
	/**
	 * Return true if this section should be themed.  Default is true.
	 */
	protected boolean shouldThemeView() {
		return true;
	}
	
	@Override
	public boolean hasHeader() {
		return true;
	}
	
	@Override
	public void setSectionUpdateListener(final SectionUpdateListener listener) {
		mUpdateListener = listener;
	}
	
	/**
	 * The default listener does nothing, so notifying before a listener is set has no effect.
	 */
	protected void notifySectionUpdate() {
		mUpdateListener.onSectionUpdate(this);
	}

	@Override
	public Status getStatus() {
		return Status.VISIBLE;
	}
	
	@Override
	public boolean hasPadding() {
		return true;
	}
	
	@Override
	public String getTabCount() {
		return "";
	}

	@Override
	public boolean hasTabExtras() {
		return false;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public JSONObject getStyleOptions() {
		return mStyleOptions;
	}

	@Override
	public void onTabSelected() {
		// do nothing
	}
	
	protected void toggleVisibilityFromStatus() {
		// Every status other than VISIBLE hides the view. This requires mView, which createView
		// sets and onRefresh checks.
		final int visible = ViewUtil.getVisibility(getStatus() == Status.VISIBLE);
		mView.setVisibility(visible);
	}

	public DataObject getDataObject() {
		return mDataObject;
	}

	/**
	 * Init the view for this section.
	 * 
	 * @return The initialized view for this section
	 */
	protected abstract View initView();

}
