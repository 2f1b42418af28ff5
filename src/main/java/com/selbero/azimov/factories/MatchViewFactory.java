package com.selbero.azimov.factories;

import android.app.Activity;

import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.pojo.MatchRow;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.recycler.ViewRecycler;
import com.selbero.azimov.view.MatchDescriptionView;
import com.selbero.azimov.view.MatchEmptyView;
import com.selbero.azimov.view.MatchTagView;
import com.selbero.azimov.view.MatchView;

/**
 * Match view factory that will recycle views
 */
public class MatchViewFactory {

	/**
	 * Views are pooled by the ordinal of their MatchType, so a view is only reused for a match of
	 * the same type.
	 */
	private final ViewRecycler<MatchView> recycler = new ViewRecycler<>();
	private final Activity activity;
	private final Nav nav;

	public MatchViewFactory(final Activity activity, final Nav nav) {
		this.activity = activity;
		this.nav = nav;
	}

	/**
	 * Get the match view for the match
	 * @param match
	 */
	public MatchView getMatchView(final Match match) {

		// get the view
		MatchView view = recycler.get(match.getMatchType().ordinal());

		// check if null
		if (view == null) {

			// create view based on type
			switch (match.getMatchType()) {
				case PHRASE:

					view = new MatchDescriptionView(activity);

					break;

				case TAG:
					view = new MatchTagView(activity);
					break;

				case EMPTY:
					view = new MatchEmptyView(activity);
					break;

				default:
					// Other match types get no view, and the method returns null for them.
					break;
			}

		}

		// check if null
		if (view != null) {
			// Both new and recycled views are bound to the current match here, so a reused view
			// never shows its old match.
			view.setMatch(activity, nav, match);
		}

		return view;

	}

	/**
	 * Remove all the views in the match row and return them to the recycler
	 * @param matchRow
	 */
	public void removeAllViews(final MatchRow matchRow) {

		// check if the row is null
		if (matchRow != null) {
			// Views are returned to the recycler before the row is cleared. Clearing first would
			// make the child count zero, and nothing would be recycled. A null row is ignored.
			for (int i = 0; i < matchRow.getChildCount(); i++) {

				// get the view
				final MatchView view = matchRow.getChildAt(i);

				// get the type
				final int index = view.getMatch().getMatchType().ordinal();

				// put it back
				recycler.put(index, view);

			}

			// remove all views
			matchRow.removeAllViews();
		}

	}
}
