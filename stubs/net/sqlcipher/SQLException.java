/*
 * Plain stand-in for SQLCipher for Android (net.sqlcipher), which is not served and whose native
 * libraries can't load on the JVM. It hands every call on to android.database.sqlite.
 */
package net.sqlcipher;

/**
 * An error from the database, unchecked as in SQLCipher. The stand-in throws it in place of the
 * android.database.SQLException that the platform database raised.
 */
public class SQLException extends RuntimeException {

    public SQLException() {
        super();
    }

    public SQLException(String error) {
        super(error);
    }
}
