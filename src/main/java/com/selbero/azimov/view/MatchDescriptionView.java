/*
 * A match tile that adds one text line below the title, showing the description of a
 * RecommendedMatch.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.widget.TextView;

import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.pojo.RecommendedMatch;

/**
 * A match tile with the sentence saying why the item matches.
 */
public class MatchDescriptionView extends MatchView {

    private final TextView mDescription;

    public MatchDescriptionView(Activity activity) {
        super(activity);
        mDescription = new TextView(activity);
        addView(mDescription);
    }

    @Override
    protected void showMatch(Match match) {
        // Any other kind of match sets null, which clears the text left by an earlier match.
        mDescription.setText(match instanceof RecommendedMatch ? ((RecommendedMatch) match).getDescription() : null);
    }
}
