/*
 * Drives a multi-event build of the app, under the "mcc901" resource qualifier, from the Loader to
 * the event picker against a local backend that serves a SQL fixture. Each test calls
 * startAtPicker, which clears any open database, starts the backend and waits for
 * MultiEventPicker. The test then works on the picker, either opening an event, signing in first,
 * leaving again, or finding an empty catalogue. Checks read the ScreenDriver's text dump of the
 * screen, and a chosen event is confirmed by the project id that Model reports. After each test,
 * stopBackend shuts both the driver and the backend.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.multievent.MultiEventPicker;
import com.selbero.azimov.view.ResizableImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import backend.LocalBackend;

/**
 * A multi-event guide (the "mcc901" test resources are the multievent flavour's): the Loader opens
 * the event picker, which lists the backend's catalogue by category under the guide's banner;
 * the chosen event's DB is downloaded and opened, after its login when the catalogue says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc901")
public class MultiEventTest {
    /**
     * Every test starts a new backend on this port, so the previous test's backend has to be
     * stopped in stopBackend before the next one can bind it.
     */
    private static final int BACKEND_PORT = 8080;

    /**
     * JUnit makes a new instance for each test, so each test gets its own driver.
     */
    private final ScreenDriver mScreen = new ScreenDriver();
    /**
     * Only startAtPicker assigns this, and stopBackend dereferences it, so every test has to begin
     * by calling startAtPicker.
     */
    private LocalBackend mBackend;

    @After
    public void stopBackend() {
        mScreen.stop();
        mBackend.stop();
    }

    /**
     * This is a plain substring test on the driver's dump, so part of a label, such as "Jazz",
     * also counts as shown.
     */
    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    private void startAtPicker(String data) throws Exception {
        // Any database that an earlier test in the same JVM left open is closed, so the Loader
        // starts without an event already loaded.
        Database.close();
        // The fixture path is relative to the working directory, so the tests have to run from the
        // module root.
        mBackend = LocalBackend.start(BACKEND_PORT, new File("src/test/resources/backend/" + data));
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        // Thirty seconds are allowed for all of the Loader's steps before the picker must be the
        // current activity.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof MultiEventPicker, 30000));
    }

    /**
     * Searches the view tree depth-first and returns the first ResizableImageView in pre-order, or
     * null if the tree has none. The loop condition also checks for ViewGroup, so a leaf view ends
     * the loop without any cast.
     */
    private static ResizableImageView findBanner(View view) {
        if (view instanceof ResizableImageView) {
            return (ResizableImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ResizableImageView found = findBanner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void pickerListsTheCatalogueByCategoryAndOpensTheChosenEvent() throws Exception {
        startAtPicker("multievent.sql");
        // The test waits for the last catalogue entry, so the whole list has been drawn before the
        // dump is read.
        assertTrue(mScreen.runUntil(() -> shows("Jazz Night"), 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("== MultiEventPicker: Choose an event"));
        // Each category heading has its own row, followed by its events as title and place. The
        // order in the fixture is Conferences, then Tech Summit, then Concerts, then Jazz Night.
        assertTrue(screen, screen.contains("row 0: text: Conferences\n  row 1: text: Tech Summit | text: Berlin, Germany\n"
                + "  row 2: text: Concerts\n  row 3: text: Jazz Night | text: Montreal, Canada"));
        // The banner has to be found and must also have a drawable loaded, not just be present in
        // the layout.
        assertNotNull("the guide's banner", findBanner(mScreen.activity().getWindow().getDecorView()).getDrawable());

        assertTrue(mScreen.tap("Jazz Night"));
        // "Continue without" belongs to the Play services notice that is shown once the chosen
        // event's database has been downloaded.
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
        assertTrue(mScreen.runUntil(() -> shows("Jazz stages"), 5000));
        // The project id of the opened event shows that the app switched to Jazz Night's data and
        // not to the other event's.
        assertEquals("jazznight", Model.getPid());
    }

    @Test
    public void anEventThatNeedsALoginOpensAfterIt() throws Exception {
        startAtPicker("multievent.sql");
        assertTrue(mScreen.runUntil(() -> shows("Tech Summit"), 10000));
        assertTrue(mScreen.tap("Tech Summit"));
        // The catalogue marks Tech Summit as needing a login, so the sign-in screen comes before
        // the download.
        assertTrue(mScreen.runUntil(() -> shows("Sign in"), 5000));
        assertTrue(mScreen.type("username", "ada"));
        assertTrue(mScreen.type("password", "analytical"));
        assertTrue(mScreen.tap("Sign in"));
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> shows("Summit halls"), 10000));
        assertEquals("techsummit", Model.getPid());
    }

    @Test
    public void aGuestLeavesTheEventForThePicker() throws Exception {
        startAtPicker("multievent.sql");
        assertTrue(mScreen.runUntil(() -> shows("Jazz Night"), 10000));
        assertTrue(mScreen.tap("Jazz Night"));
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        // The "(not logged in)" label confirms that the event was opened as a guest.
        assertTrue(mScreen.runUntil(() -> shows("Leave event (not logged in)"), 10000));

        assertTrue(mScreen.tap("Leave event (not logged in)"));
        // Both texts are required together, so the check fails if the logout page shows without
        // its leave button.
        assertTrue(mScreen.runUntil(() -> shows("You are logged out.") && shows("button: Leave the event"), 5000));
        assertTrue(mScreen.tap("Leave the event"));
        assertTrue(mScreen.runUntil(() -> shows("Do you want to leave this event"), 2000));
        assertTrue(mScreen.tap("OK"));
        // Tech Summit is required as well as the picker activity, so the catalogue has to be
        // listed again, not just the empty picker.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof MultiEventPicker && shows("Tech Summit"), 30000));
    }

    @Test
    public void anEmptyCatalogueSaysSo() throws Exception {
        startAtPicker("multievent_empty.sql");
        // The empty fixture has no events, so the picker shows its message instead of rows.
        assertTrue(mScreen.runUntil(() -> shows("No events are available."), 10000));
    }
}
