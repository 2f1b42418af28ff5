package com.selbero.azimov.model.userData;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The encrypted user database, as the sync code reaches it: the one UserData opens.
 */
public final class UserDataBase {

    private UserDataBase() {
    }

    /**
     * @return the open user database
     */
    public static SQLiteDatabase getDb() {
        return UserData.getInstance().getdb();
    }
}
