package com.selbero.azimov.model.userData;

import android.database.Cursor;

import com.selbero.azimov.model.Venue;

import java.util.List;
import java.util.Set;

/**
 * The favourite venues of the user, table VenueFavorites of the user database.
 */
public final class VenueFavorites {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "VenueFavorites";

    private VenueFavorites() {
    }

    /**
     * @return the active value of the venue's favourite row for the current pid, 0 without one
     */
    public static int getFavoriteStatus(int serial) {
        return EventFavorites.getActiveStatus(TABLE_NAME, serial);
    }

    /**
     * Marks the venue as a favourite of the current pid, or removes the mark.
     */
    public static void setFavorite(long serial, boolean favorite) {
        EventFavorites.setActive(TABLE_NAME, serial, favorite);
    }

    /**
     * @return the serials of the current pid's favourite venues, in the order they were marked
     */
    public static List<Long> getFavoriteSerials() {
        return EventFavorites.getActiveSerials(TABLE_NAME);
    }

    /**
     * The column of the external sync flag
     */
    private static final String COL_SYNCHRONISED_EXT = "synchronisedext";

    /**
     * @return the favourites of the current pid not yet sent to the favourites sync: _id, serial,
     * timestamp, active
     */
    public static Cursor getUnSynchronised() {
        return SyncFavorite.getUnSynchronised(TABLE_NAME, "synchronised");
    }

    /**
     * Marks the rows with the given ids as sent to the favourites sync.
     */
    public static void setSynchronised(List<Integer> ids) {
        SyncFavorite.setSynchronised(TABLE_NAME, "synchronised", ids);
    }

    /**
     * @return the favourites of the current pid not yet exported to an external service: _id,
     * serial, timestamp, active
     */
    public static Cursor getUnSynchronisedExt() {
        return SyncFavorite.getUnSynchronised(TABLE_NAME, COL_SYNCHRONISED_EXT);
    }

    /**
     * Marks the rows with the given ids as exported to an external service; null marks none.
     */
    public static void setSynchronisedExt(Set<Integer> ids) {
        SyncFavorite.setSynchronised(TABLE_NAME, COL_SYNCHRONISED_EXT, ids);
    }

    /**
     * Writes a venue favourite the favourites sync received.
     *
     * @param synchronisedExt the external sync flag, or null to leave it as it is
     */
    public static void addVenue(Venue venue, Integer synchronised, Integer synchronisedExt, int active, String timestamp) {
        SyncFavorite.write(TABLE_NAME, venue.serial(), synchronised, active, timestamp,
                EventFavorites.extValues(COL_SYNCHRONISED_EXT, synchronisedExt));
    }
}
