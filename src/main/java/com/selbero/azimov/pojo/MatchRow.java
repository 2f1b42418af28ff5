package com.selbero.azimov.pojo;

import android.content.Context;
import android.widget.LinearLayout;

import com.selbero.azimov.view.MatchView;

/**
 * One row of the matches list: the match tiles of a MatchGroup side by side, equally wide.
 */
public class MatchRow extends LinearLayout {

    public MatchRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    public MatchView getChildAt(int index) {
        return (MatchView) super.getChildAt(index);
    }
}
