/*
 * Starts the app from its launcher under Robolectric against a local backend that serves an SQL
 * event file, and drives the Loader through to the main dual-panel screen or to the dialog that
 * stops it. Each test starts the backend itself, or leaves it down for a while, so the cleanup
 * checks it for null. The event DB is closed before each test because the Database statics survive
 * from one test to the next in the same process. ScreenDriver gives the start, the screen text,
 * taps and runUntil, which returns false on timeout; the asserts turn that into a failure.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Theme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.LocalBackend;

/**
 * The start of the app: the Loader's steps against the local backend, up to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderStartTest {
    /** The app's API root setting points at this port */
    private static final int BACKEND_PORT = 8080;
    /**
     * The event data the backend serves, as a path relative to the working directory of the test
     * run.
     */
    private static final File SAMPLE_EVENT = new File("src/test/resources/backend/sample_event.sql");

    /**
     * JUnit builds a new test instance for each test, so each test gets its own driver.
     */
    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    /** A new process has no event DB open: the statics outlive a test in Robolectric */
    @Before
    public void closeEventDb() {
        Database.close();
    }

    @After
    public void stopBackend() {
        // The theme test never starts a backend and the Try again test starts it late, hence the
        // null check below.
        mScreen.stop();
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    private void startUntilPlayServicesDialog() {
        // A plain launcher intent carries no deep link, so the Loader runs its default steps.
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        // "Continue without" belongs to the Play services dialog, the first stop once the backend
        // has answered; runUntil polls for up to 30000 ms.
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
    }

    @Test
    public void firstStartDownloadsTheEventDbAndOpensTheThemedMenu() throws Exception {
        mBackend = LocalBackend.start(BACKEND_PORT, SAMPLE_EVENT);
        startUntilPlayServicesDialog();

        assertTrue(mScreen.tap("Continue without"));

        // The tap lets the Loader finish the download and open DualPanelActivity, polled for up to
        // 10 s.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("DualPanelActivity: Azimov"));
        // The menu rows come from the downloaded event DB, so their text shows that the served
        // data was loaded.
        assertTrue(screen, screen.contains("row 0: text: Explore\n  row 1: text: Venues\n  row 2: text: Map"));
        // The action bar colour is read back through Theme and compared with the expected event
        // colour, which shows that the event's theme was applied.
        assertEquals(0xFF3366CC, Theme.getColor(mScreen.activity(), R.color.actionbar_bgColor));
    }

    @Test
    public void reopeningTheEventDbClosesTheOneOpenBefore() throws Exception {
        mBackend = LocalBackend.start(BACKEND_PORT, SAMPLE_EVENT);
        startUntilPlayServicesDialog();
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
        // The handle that the start-up opened is kept so it can be checked after openDB opens the
        // DB again.
        net.sqlcipher.database.SQLiteDatabase before = Database.getDB().getSQLiteDatabase();
        assertTrue(Database.openDB());
        // openDB must close the earlier connection; otherwise two handles to the same file would
        // stay open.
        assertFalse(before.isOpen());
    }

    @Test
    public void backendDownShowsTryAgainThatWorksOnceItIsUp() throws Exception {
        // No backend is listening yet, so the Loader's first request fails and it offers Try again
        // and Quit.
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.runUntil(() -> shows("Try again"), 30000));
        assertTrue(shows("Quit"));

        // The backend starts only after the error is shown, so Try again must make a new request
        // to succeed.
        mBackend = LocalBackend.start(BACKEND_PORT, SAMPLE_EVENT);
        assertTrue(mScreen.tap("Try again"));

        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
    }

    @Test
    public void upgradeShowsGooglesDialogInsteadOfGoingOn() throws Exception {
        mBackend = LocalBackend.start(BACKEND_PORT, SAMPLE_EVENT);
        startUntilPlayServicesDialog();
        // The Loader's own dialog is kept so that the dialog the Upgrade tap opens can be told
        // apart from it by reference.
        Dialog loaderDialog = mScreen.dialog();

        assertTrue(mScreen.tap("Upgrade"));

        assertTrue(mScreen.runUntil(() -> mScreen.dialog() != null && mScreen.dialog() != loaderDialog, 5000));
        assertNotSame(loaderDialog, mScreen.dialog());
        // Runs another 500 ms to show that the Loader does not go on to the main screen behind the
        // new dialog.
        mScreen.run(500);
        assertFalse(mScreen.activity() instanceof DualPanelActivity);
    }

    @Test
    public void themeFilesListenerHearsEvenWithoutAnOpenEventDb() {
        // A one-slot array lets the lambda store the result, since a lambda can only capture
        // effectively final locals.
        Boolean[] result = new Boolean[1];

        Theme.downloadThemeFiles(success -> result[0] = success);

        // No event DB is open, yet the listener must still be called, with false; a null here
        // means it was never called.
        assertEquals(Boolean.FALSE, result[0]);
    }
}
