package com.selbero.azimov.model.userData;

import android.database.Cursor;

import com.selbero.azimov.model.Index;

import java.util.List;
import java.util.Set;

/**
 * The favourite categories (event types) of the user, table IndexFavorites of the user database.
 */
public final class IndexFavorites {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "IndexFavorites";

    private IndexFavorites() {
    }

    /**
     * @return the active value of the category's favourite row for the current pid, 0 without one
     */
    public static int getFavoriteStatus(int serial) {
        return EventFavorites.getActiveStatus(TABLE_NAME, serial);
    }

    /**
     * Marks the category as a favourite of the current pid, or removes the mark.
     */
    public static void setFavorite(long serial, boolean favorite) {
        EventFavorites.setActive(TABLE_NAME, serial, favorite);
    }

    /**
     * @return the serials of the current pid's favourite categories (event types), in the order they were marked
     */
    public static List<Long> getFavoriteSerials() {
        return EventFavorites.getActiveSerials(TABLE_NAME);
    }

    /**
     * The column of the external sync flag
     */
    private static final String COL_SYNCHRONISED_EXT = "synchronised_ext";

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
     * Writes a category favourite the favourites sync received.
     */
    public static void addIndex(Index index, int synchronised, int active, String timestamp) {
        SyncFavorite.write(TABLE_NAME, index.serial(), synchronised, active, timestamp, null);
    }
}
