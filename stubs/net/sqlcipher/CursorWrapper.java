/*
 * Plain stand-in for SQLCipher for Android (net.sqlcipher), which is not served and whose native
 * libraries can't load on the JVM. It hands every call on to android.database.sqlite.
 */
package net.sqlcipher;

/**
 * Gives a platform cursor the SQLCipher cursor type; every call goes to the wrapped cursor.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
