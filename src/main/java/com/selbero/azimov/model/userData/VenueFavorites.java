package com.selbero.azimov.model.userData;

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
}
