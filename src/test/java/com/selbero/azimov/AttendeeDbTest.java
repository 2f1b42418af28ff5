/*
 * Checks the attendee database download against a backend loaded from attendee_db.sql. One test
 * starts with the LOGIN_AT_START qualifier, signs in, waits until AttendeeApi reports a finished
 * download, then posts a Nav to an attendee's details page; the other skips the login and checks
 * nothing was downloaded. Each test resets the event database and Settings before starting the
 * backend, and closes its activities through LoginTest's helper afterwards.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import backend.LocalBackend;

/**
 * The attendee DB: downloaded and attached once the event DB opens with an attendee logged in,
 * so an attendee's page opens; none without a login.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeDbTest {
    private static final int BACKEND_PORT = 8080;
    private static final File DATA = new File("src/test/resources/backend/attendee_db.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startBackend() throws Exception {
        Database.close();
        Settings.onDatabaseOpen();
        mBackend = LocalBackend.start(BACKEND_PORT, DATA);
    }

    @After
    public void stopBackend() {
        // LoginTest.closeActivities is used here in place of mScreen.stop.
        LoginTest.closeActivities(mScreen);
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    /** From the start to the main screen, past the Play services notice */
    private void toMainScreen() {
        // The tap sits inside the polled condition because the notice may or may not show; the
        // loop ends only on the main screen with no dialog up.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> {
            if (shows("Continue without")) {
                mScreen.tap("Continue without");
            }
            return mScreen.activity() instanceof DualPanelActivity && mScreen.dialog() == null;
        }, 30000));
    }

    @Test
    @Config(qualifiers = LoginTest.LOGIN_AT_START)
    public void afterALoginTheAttendeeDbIsDownloadedAndAnAttendeesPageOpens() {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 30000));
        assertTrue(mScreen.type("username", "ada"));
        assertTrue(mScreen.type("password", "analytical"));
        assertTrue(mScreen.tap("Sign in"));
        toMainScreen();
        AttendeeApi api = AttendeeApi.getInstance();
        // Waits for a present database with no download running, so the version read next belongs
        // to a finished download.
        assertTrue(mScreen.runUntil(() -> api.isDBPresent() && !api.isDatabaseDownloading(), 10000));
        // A non-empty version marks a recorded download; without a login it stays the empty
        // string, as the second test asserts.
        assertFalse(api.getCurrentDBVersion(mScreen.activity()).isEmpty());

        // Posts the in-app link to the attendee with serial 2, whose name is then awaited.
        ReplaceInfoUtil.post(new Nav("/details?type=attendee&serial=2"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Grace Hopper"), 10000));
    }

    @Test
    public void withoutALoginNoneIsDownloaded() {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        toMainScreen();
        // One more second lets a download that would start after the main screen begin, so the
        // check below is not passed too early.
        mScreen.run(1000);
        AttendeeApi api = AttendeeApi.getInstance();
        assertFalse(api.isDBPresent() || api.isDatabaseDownloading());
        assertEquals("", api.getCurrentDBVersion(mScreen.activity()));
    }
}
