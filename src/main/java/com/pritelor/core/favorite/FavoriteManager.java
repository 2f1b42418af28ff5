package com.pritelor.core.favorite;

import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.SyncFavorite;
import com.selbero.azimov.util.DateUtil;

/**
 * Writes event favourites that come from elsewhere (the favourites sync) into the user database.
 */
public class FavoriteManager {

    /**
     * Stores the event favourite the server sent: its active value and time, with the given
     * synchronised flags.
     *
     * @param synchronised    the synchronised flag of the row (1: the server has it)
     * @param synchronisedExt the external sync flag, or null to leave it as it is
     */
    public void updateEventFavorites(SyncFavorite<Event> favorite, int synchronised, Integer synchronisedExt) {
        String timestamp = favorite.getDate() != null ? DateUtil.getDatetimeAsUtcIsoString(favorite.getDate()) : null;
        EventFavorites.addEvent(favorite.getObject(), synchronised, synchronisedExt, favorite.getActive(), timestamp);
    }
}
