package com.selbero.azimov.model.userData;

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
}
