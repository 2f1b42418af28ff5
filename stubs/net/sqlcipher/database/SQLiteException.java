/*
 * Plain stand-in for SQLCipher for Android (net.sqlcipher), which is not served and whose native
 * libraries can't load on the JVM. It hands every call on to android.database.sqlite.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * An SQLite error, thrown in place of android.database.sqlite.SQLiteException (and its
 * subclasses, such as a corrupt or unreadable file).
 */
public class SQLiteException extends SQLException {

    public SQLiteException() {
        super();
    }

    public SQLiteException(String error) {
        super(error);
    }
}
