package com.selbero.azimov.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class to filter match lists
 *
 */
public class MatchFilter {

	private boolean mShowOnNow;
	
	private boolean mIsMatchesOnNowEnabled;
	private long mHideWithTimeRemaining;
	private long mShowBeforeStartOffset;
	private String mSource = "";
	/**
	 * The key is prefixed with the source, so each source keeps its own toggle. A null or empty
	 * source uses the bare key.
	 */
	private final String PREF_SHOW_ON_NOW = ".MatchFilter.ShowOnNow";
	private boolean mHasOnNow;
	
	public MatchFilter(@Nullable String source) {
		if(!TextUtils.isEmpty(source)) {
			mSource = source;
		}
		Prefs prefs = Prefs.getInstance();
		// Prefs are read once here. Later changes by another instance are not seen.
		this.mShowOnNow = prefs.get(mSource + PREF_SHOW_ON_NOW, false);
		this.mIsMatchesOnNowEnabled = CONFIG.matchesOnNowEnabled();
    	this.mHideWithTimeRemaining = CONFIG.matchesOnNowHideWithTimeRemaining();
    	this.mShowBeforeStartOffset = CONFIG.matchesOnNowShowBeforeStartOffset();
	}

	public boolean isShowOnNow() {
		return mShowOnNow;
	}

	public void setShowOnNow(boolean showOnNow) {
		this.mShowOnNow = showOnNow;
		// Save to the prefs
		Prefs.getInstance().put(mSource + PREF_SHOW_ON_NOW, showOnNow);
	}
	
	/**
	 * Filter the match list
	 * 
	 * @param match the match to filter
	 * @param now the time now in millis
	 * 
	 * @return true, if this match should be filtered
	 */
	public boolean filterShowOnNow(Match match, long now) {
		
		// When the feature is disabled, or the match is not an Event, the match is always filtered
		// out.
		boolean shouldFilter = true;
		if(mIsMatchesOnNowEnabled) {
			DataObject obj = match.getDataObject();
			if(obj instanceof Event) {
				Event e = (Event) obj;
				Date start = e.timeStart();
				Date stop = e.timeStop();
				// "On now" means start - showBeforeStartOffset < now < stop -
				// hideWithTimeRemaining. For example, a 10:00–11:00 event with a 15 min offset and
				// 5 min hide shows after 9:45 and before 10:55.
				if(null != stop && stop.getTime() - mHideWithTimeRemaining > now && null != start && start.getTime() - mShowBeforeStartOffset < now) {
					shouldFilter = false;
				} else {
					shouldFilter = true;
				}
			}
		}
		
		return shouldFilter;
	}
	
	public List<Match> filterList(List<Match> matches) {
		
		List<Match> show = new ArrayList<Match>();
		long now = DateUtil.currentDateTime().getTime();
		for(Match match: matches) {
			if(!filterShowOnNow(match, now)) {
				show.add(match);
			}
		}
		
		// This is set from the on-now matches alone, whatever the toggle says.
		mHasOnNow = show.size() > 0;
		
		// With the toggle off, or nothing on now, the caller's own list instance comes back
		// unfiltered.
		if(show.size() == 0 || !mShowOnNow) {
			show = matches;
		}
		
		return show;
	}

	/**
	 * @return true, if this filter has events
	 *         that are 'on now', e.g. so
	 *         the relevant button can be
	 *         made available
	 */
	public boolean hasOnNow() {
		return mHasOnNow;
	}

	public void setHasOnNow(boolean hasOnNow) {
		this.mHasOnNow = hasOnNow;
	}
}
