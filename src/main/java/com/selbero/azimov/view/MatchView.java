package com.selbero.azimov.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

/**
 * A tile of the matches list showing one match: its title, then what the subclass shows. A tap
 * opens the matched item's details; while selected (activated) the tile is highlighted.
 */
public abstract class MatchView extends LinearLayout implements View.OnClickListener {

    protected Activity mActivity;
    protected Nav mNav;
    protected Match mMatch;
    protected final TextView mTitle;

    public MatchView(Activity activity) {
        super(activity);
        mActivity = activity;
        setOrientation(VERTICAL);
        int padding = Util.dpToPixel(8);
        setPadding(padding, padding, padding, padding);
        mTitle = new TextView(activity);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        addView(mTitle);
    }

    /**
     * Shows the match.
     *
     * @param nav the route of the matches screen
     */
    public void setMatch(Activity activity, Nav nav, Match match) {
        mActivity = activity;
        mNav = nav;
        mMatch = match;
        mTitle.setText(match.getTitle());
        showMatch(match);
    }

    /**
     * Shows what the tile shows below the title.
     */
    protected abstract void showMatch(Match match);

    public Match getMatch() {
        return mMatch;
    }

    /**
     * Opens the details of the matched item.
     */
    @Override
    public void onClick(View v) {
        DataObject dataObject = mMatch == null ? null : mMatch.getDataObject();
        if (dataObject != null) {
            ReplaceInfoUtil.post(new Nav("/details", dataObject));
        }
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        setBackgroundColor(activated ? getResources().getColor(R.color.event_row_highlight) : Color.TRANSPARENT);
    }
}
