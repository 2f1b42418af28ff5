package com.selbero.azimov.interfaces;

import com.selbero.azimov.model.DataObject;

/**
 * A match shown on the matches screen: an item recommended to the attendee.
 */
public interface Match {

    /**
     * How the match is shown.
     */
    enum MatchType {
        /** A sentence saying why it matches */
        PHRASE,
        /** The tags it shares with the attendee */
        TAG,
        /** An empty tile */
        EMPTY
    }

    /**
     * @return the matched item, or null
     */
    DataObject getDataObject();

    /**
     * @return the details display type of the matched item, e.g. "attendee"
     */
    String getDetailsDisplayType();

    MatchType getMatchType();

    String getTitle();
}
