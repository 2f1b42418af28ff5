package com.selbero.azimov.voting;

import com.selbero.azimov.Settings;

/**
 * Voting mode: the favourite mark of the categories of one details display type counts as a
 * vote, and the favourites sync sends those as "vote_list". Both values are settings of the
 * event DB.
 */
public class VotingConfiguration {

    /** Setting: voting mode on */
    private static final String SETTING_ENABLED = "CONFIG_voting_enabled";

    /** Setting: the details display type of the objects that are voted on */
    private static final String SETTING_DETAILS_DISPLAY_TYPE = "CONFIG_voting_details_display_type";

    public boolean isVotingEnabled() {
        return Settings.getBoolean(SETTING_ENABLED, false);
    }

    public String getVotingDetailsDisplayType() {
        return Settings.getString(SETTING_DETAILS_DISPLAY_TYPE, "");
    }
}
