package com.selbero.azimov.otto;

/**
 * Posted on the bus when a download of matches has ended; the matches are in the local cache.
 */
public class MatchesDownloaded {

    public final boolean success;

    public MatchesDownloaded(boolean success) {
        this.success = success;
    }
}
