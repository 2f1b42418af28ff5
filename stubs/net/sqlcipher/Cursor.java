/*
 * Plain stand-in for SQLCipher for Android (net.sqlcipher), which is not served and whose native
 * libraries can't load on the JVM. It hands every call on to android.database.sqlite.
 */
package net.sqlcipher;

/**
 * The cursor type that SQLCipher's queries return: an android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
