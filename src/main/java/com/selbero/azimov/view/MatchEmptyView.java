package com.selbero.azimov.view;

import android.app.Activity;
import android.view.View;

import com.selbero.azimov.interfaces.Match;

/**
 * An empty tile: it keeps the place of a missing match so the tiles of a row stay equally wide.
 */
public class MatchEmptyView extends MatchView {

    public MatchEmptyView(Activity activity) {
        super(activity);
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showMatch(Match match) {
        // nothing to show
    }

    @Override
    public void onClick(View v) {
        // nothing to open
    }
}
