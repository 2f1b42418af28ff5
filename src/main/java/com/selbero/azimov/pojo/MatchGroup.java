package com.selbero.azimov.pojo;

import com.selbero.azimov.interfaces.Match;

import java.util.ArrayList;
import java.util.List;

/**
 * The matches shown side by side in one row of the matches list: two, or three on a wide screen.
 */
public class MatchGroup {

    private final int mCapacity;
    private final List<Match> mMatches = new ArrayList<>();

    /**
     * @param isLandscape true on a wide screen (a tablet in dual pane)
     */
    public MatchGroup(boolean isLandscape) {
        mCapacity = isLandscape ? 3 : 2;
    }

    /**
     * @return false when the group is full and the match was not added
     */
    public boolean add(Match match) {
        if (mMatches.size() >= mCapacity) {
            return false;
        }
        mMatches.add(match);
        return true;
    }

    public int size() {
        return mMatches.size();
    }

    /**
     * @return how many matches the row holds when full
     */
    public int getCapacity() {
        return mCapacity;
    }

    public List<Match> getMatches() {
        return mMatches;
    }
}
