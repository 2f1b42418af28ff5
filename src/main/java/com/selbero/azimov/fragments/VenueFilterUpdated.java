package com.selbero.azimov.fragments;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Bus event posted by VenueFilter_F when the user changed which venue categories the map shows.
 */
public class VenueFilterUpdated {

    /**
     * Serials of the venue categories whose venues the map leaves out
     */
    public final Set<Integer> hiddenCategories;

    public VenueFilterUpdated(Set<Integer> hiddenCategories) {
        this.hiddenCategories = Collections.unmodifiableSet(new HashSet<>(hiddenCategories));
    }
}
