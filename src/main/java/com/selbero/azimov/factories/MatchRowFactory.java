package com.selbero.azimov.factories;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.MatchGroup;
import com.selbero.azimov.pojo.MatchRow;
import com.selbero.azimov.view.MatchView;

/**
 * Builds the rows of the matches list: a row gets a tile of each match of its group, then empty
 * tiles up to the row's width, all equally wide. The tiles of a reused row go back to the view
 * factory first.
 */
public class MatchRowFactory {

    /**
     * The match of an empty tile
     */
    private static final Match EMPTY_MATCH = new Match() {
        @Override
        public DataObject getDataObject() {
            return null;
        }

        @Override
        public String getDetailsDisplayType() {
            return null;
        }

        @Override
        public MatchType getMatchType() {
            return MatchType.EMPTY;
        }

        @Override
        public String getTitle() {
            return null;
        }
    };

    private final MatchViewFactory mViewFactory;
    private boolean mIsLandscape;

    public MatchRowFactory(MatchViewFactory viewFactory, boolean isLandscape) {
        mViewFactory = viewFactory;
        mIsLandscape = isLandscape;
    }

    /**
     * Tells the factory that the screen changed between wide (dual pane) and narrow.
     */
    public void updateOrientation(boolean isLandscape) {
        mIsLandscape = isLandscape;
    }

    /**
     * @param convertView    a row to reuse, or null
     * @param group          the matches of the row
     * @param onLongClick    set on each match tile
     * @param onClick        set on each match tile
     * @return the row showing the group
     */
    public MatchRow getRow(Context context, MatchRow convertView, MatchGroup group,
            View.OnLongClickListener onLongClick, View.OnClickListener onClick) {
        MatchRow row = convertView != null ? convertView : new MatchRow(context);
        mViewFactory.removeAllViews(row);
        int tiles = Math.max(group.getCapacity(), mIsLandscape ? 3 : 2);
        for (int i = 0; i < tiles; i++) {
            Match match = i < group.size() ? group.getMatches().get(i) : EMPTY_MATCH;
            MatchView view = mViewFactory.getMatchView(match);
            if (match != EMPTY_MATCH) {
                view.setOnLongClickListener(onLongClick);
                view.setOnClickListener(onClick);
            }
            row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }
}
