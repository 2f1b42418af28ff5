package com.selbero.azimov.interfaces;

import android.support.annotation.Nullable;

import com.selbero.azimov.model.MatchFilter;

import java.util.List;

/**
 * The matches of a source kept on the device. Its methods read or write storage: call them off
 * the UI thread.
 */
public interface MatchesController {

    /**
     * Loads the matches last downloaded.
     */
    void createMatchesFromLocalCache();

    /**
     * @param filter the filter to pass the matches through, or null for all
     * @return the loaded matches that are not hidden, as the filter leaves them
     */
    List<Match> getMatches(@Nullable MatchFilter filter);

    /**
     * Hides the matches: they are left out from now on.
     */
    void deleteMatches(List<Match> matches);
}
