/*
 * A match tile that adds a FlowLayout of TagView chips below the title, one chip per tag name of a
 * RecommendedMatch.
 */
package com.selbero.azimov.view;

import android.app.Activity;

import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.pojo.RecommendedMatch;

/**
 * A match tile with the tags the item shares with the attendee, as chips.
 */
public class MatchTagView extends MatchView {

    private final FlowLayout mTags;

    public MatchTagView(Activity activity) {
        super(activity);
        mTags = new FlowLayout(activity);
        addView(mTags);
    }

    @Override
    protected void showMatch(Match match) {
        // Cleared first, so chips from an earlier match never add to the new ones; a match that is
        // not a RecommendedMatch shows no chips.
        mTags.removeAllViews();
        if (match instanceof RecommendedMatch) {
            for (final String name : ((RecommendedMatch) match).getTags()) {
                // Each name is wrapped in a Tag with serial 0 that is always active, since the
                // chip only reads its name.
                mTags.addView(new TagView(new Tag() {
                    @Override
                    public long getSerial() {
                        return 0;
                    }

                    @Override
                    public String getName() {
                        return name;
                    }

                    @Override
                    public boolean isActive() {
                        return true;
                    }
                }, mNav, mTags));
            }
        }
    }
}
