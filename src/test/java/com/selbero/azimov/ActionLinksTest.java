/*
 * Drives the app under Robolectric against a local backend loaded from venues.sql, then checks the
 * "Useful links" page. Each test first calls startToMainScreen, which starts the backend, launches
 * Loader, taps past the "Continue without" prompt and waits for the dual-panel main screen. Taps
 * and waits go through the ScreenDriver, and results are read from its printed screen dump, from
 * Robolectric's record of started activities, or from the fragment in the content container. The
 * @After method stops the screen first, then the backend that startToMainScreen stored in
 * mBackend.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.fragments.FeedbackList_F;
import com.selbero.azimov.fragments.PushMessageList_Fragment;
import com.selbero.azimov.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

import backend.LocalBackend;

/**
 * A navigation page of action links: its sections of link tiles, and what a tap does.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionLinksTest {
    private static final int BACKEND_PORT = 8080;
    /**
     * SQL the backend serves; the sections, tiles and targets asserted below come from it.
     */
    private static final File VENUES = new File("src/test/resources/backend/venues.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void closeEventDb() {
        // Database is static, shared state; closing it before each test keeps one test's open
        // event database from carrying into the next.
        Database.close();
    }

    @After
    public void stopBackend() {
        mScreen.stop();
        mBackend.stop();
    }

    /**
     * Substring search over the whole screen dump, so it also matches part of a longer label.
     */
    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    private void startToMainScreen() throws Exception {
        mBackend = LocalBackend.start(BACKEND_PORT, VENUES);
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        // Waits up to 30 s for the launcher's prompt, so a slow start fails here and not at the
        // later tap.
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        // The main screen counts as reached once the driver's current activity is a
        // DualPanelActivity.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    @Test
    public void pageShowsItsSectionsAndATapOpensTheTarget() throws Exception {
        startToMainScreen();

        assertTrue(mScreen.tap("Useful links"));
        // In the asserted dump Crew schedule is the page's last tile, so once it shows the whole
        // list is there.
        assertTrue(mScreen.runUntil(() -> shows("Crew schedule"), 5000));
        String screen = mScreen.screen();
        // Buttons are indented two spaces under their section's text line, so this one string
        // fixes both the order of the sections and the order of the tiles within each.
        assertTrue(screen, screen.contains("text: Festival\n  button: Festival website\n  button: More about the festival\n"
                + "  text: Contact\n  button: Email the team\n  button: Crew schedule\n"));
        // The tile labelled Only on iPhone must be left off this page.
        assertFalse(screen, screen.contains("Only on iPhone"));

        // a restricted link only says so
        assertTrue(mScreen.tap("Crew schedule"));
        // A restricted link opens a dialog saying so instead of a target.
        assertTrue(mScreen.runUntil(() -> shows("Link unavailable"), 2000));
        assertTrue(mScreen.tap("Close"));
        // A null dialog means the Close tap dismissed it.
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() == null, 2000));

        // a website link opens the browser
        assertTrue(mScreen.tap("Festival website"));
        // peekNextStartedActivity reads Robolectric's record of the started intent without taking
        // it off the queue; no browser runs.
        Intent browser = shadowOf(mScreen.activity()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8080/festival", browser.getDataString());

        // a sub-group opens its links, back returns to the page
        assertTrue(mScreen.tap("More about the festival"));
        assertTrue(mScreen.runUntil(() -> shows("Program (PDF)"), 5000));
        screen = mScreen.screen();
        // The sub-group opens in a new DualPanelActivity whose header line carries the tapped
        // tile's label.
        assertTrue(screen, screen.contains("== DualPanelActivity: More about the festival"));
        assertTrue(screen, screen.contains("button: Festival history\n  button: Program (PDF)\n"));
        mScreen.back();
        // Email the team is on the first page only, so seeing it again shows back went one level
        // up.
        assertTrue(mScreen.runUntil(() -> shows("Email the team"), 5000));
    }

    @Test
    public void inboxAndFeedbackLinksOpenTheirScreens() throws Exception {
        startToMainScreen();
        assertTrue(mScreen.tap("Useful links"));
        assertTrue(mScreen.runUntil(() -> shows("Give feedback"), 5000));

        assertTrue(mScreen.tap("Our messages"));
        assertTrue(mScreen.runUntil(() -> shows("== DualPanelActivity: Our messages"), 5000));
        // The fragment in R.id.content tells which screen the link opened; the dump is the failure
        // message.
        assertTrue(mScreen.screen(), content() instanceof PushMessageList_Fragment);
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> shows("Give feedback"), 5000));

        assertTrue(mScreen.tap("Give feedback"));
        assertTrue(mScreen.runUntil(() -> shows("== DualPanelActivity: Give feedback"), 5000));
        assertTrue(mScreen.screen(), content() instanceof FeedbackList_F);
    }

    @Test
    public void linksShowUnderATurkishLocale() throws Exception {
        // The default locale is JVM-wide, so it is saved here and restored in finally for the
        // tests that follow.
        Locale locale = Locale.getDefault();
        // Under Turkish casing rules an ASCII "i" or "I" changes to a dotted or dotless letter
        // when the default locale is used for case conversion; the test checks the links still
        // show.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            startToMainScreen();
            assertTrue(mScreen.tap("Useful links"));
            assertTrue(mScreen.runUntil(() -> shows("Festival website"), 5000));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private Fragment content() {
        // Casts the current activity to FragmentActivity; any other activity makes the cast fail.
        return ((FragmentActivity) mScreen.activity()).getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
