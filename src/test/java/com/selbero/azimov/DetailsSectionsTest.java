/*
 * Checks the favourite, address, categories and share sections of venue and event details against
 * a local backend seeded from details_sections.sql. Tests start the app through startApp,
 * optionally with a deep link in the launch intent. They read the screen dump and take each intent
 * the app fires through startedIntent. One test stops the driver and starts a new one on the same
 * backend to check that a favourite survives a restart.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.selbero.azimov.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import backend.LocalBackend;

/**
 * The favourite, address, categories and share sections of the details screens of a venue and an
 * event.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsSectionsTest {
    private static final int BACKEND_PORT = 8080;
    private static final File DATA = new File("src/test/resources/backend/details_sections.sql");

    /**
     * Not final because the restart test swaps in a new driver after stopping the old one.
     */
    private ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startBackend() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, DATA);
    }

    @After
    public void stopBackend() {
        mScreen.stop();
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    /** Starts the app as Android does, with the intent's data as a deep link, up to the main screen. */
    private void startApp(Uri deepLink) {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN, deepLink));
        // A later start may skip the "Continue without" prompt, so reaching either the prompt or
        // the main screen ends the wait. The tap happens only if the prompt is there.
        assertTrue(mScreen.runUntil(() -> shows("Continue without") || mScreen.activity() instanceof DualPanelActivity, 30000));
        if (shows("Continue without")) {
            assertTrue(mScreen.tap("Continue without"));
        }
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    /** The intent the app started last, taken before the driver runs the app on. */
    private static Intent startedIntent() {
        // Robolectric keeps started intents in a queue, and this call takes the oldest one out. So
        // each call here reads the intent from the tap just before it, as long as nothing else was
        // started in between.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void venueFavouriteSurvivesARestartAndAddressAndShareFireTheirIntents() {
        startApp(null);
        assertTrue(mScreen.tap("All venues"));
        assertTrue(mScreen.runUntil(() -> shows("Main Stage"), 5000));
        assertTrue(mScreen.tap("Main Stage"));
        assertTrue(mScreen.runUntil(() -> shows("Add to favorites"), 5000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("text: 1 Quay Street"));
        assertTrue(screen, screen.contains("button: Stages"));
        assertTrue(screen, screen.contains("text: Share"));

        assertTrue(mScreen.tap("Add to favorites"));
        assertTrue(shows("In your favorites"));

        assertTrue(mScreen.tap("Share"));
        Intent share = startedIntent();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real send intent in its EXTRA_INTENT extra.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the venue's name, a newline, then the deep link to its details.
        assertEquals("Main Stage\nazimov://guide/details?type=venue&serial=1", sent.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(mScreen.tap("1 Quay Street"));
        Intent address = startedIntent();
        assertEquals(Intent.ACTION_VIEW, address.getAction());
        // The address goes into a geo query with its spaces percent-encoded: "1 Quay Street"
        // becomes "1%20Quay%20Street".
        assertEquals("geo:0,0?q=1%20Quay%20Street", address.getDataString());

        // the app starts again on the same data, from the link the venue shares
        mScreen.stop();
        // The backend stays up, so the second start reads the same data, and the favourite must
        // come back from the first run.
        mScreen = new ScreenDriver();
        startApp(Uri.parse("azimov://guide/details?type=venue&serial=1"));
        assertTrue(mScreen.runUntil(() -> shows("In your favorites"), 10000));

        // and off again
        assertTrue(mScreen.tap("In your favorites"));
        assertTrue(shows("Add to favorites"));
    }

    @Test
    public void eventShowsItsVenuesAddressAndItsIndexEntriesWhichOpenTheirDetails() {
        startApp(Uri.parse("azimov://guide/details?type=event&serial=10"));
        assertTrue(mScreen.runUntil(() -> shows("Add to favorites"), 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("text: 1 Quay Street\n  text: Main Stage"));
        // Index entries show as buttons under their Tracks title, in this order.
        assertTrue(screen, screen.contains("Tracks\n  button: Music\n  button: Outdoors"));

        assertTrue(mScreen.tap("Outdoors"));
        assertTrue(mScreen.runUntil(() -> shows("== DualPanelActivity: Outdoors"), 5000));
        // an index entry has no venue nor details rows of its own here
        assertFalse(shows("1 Quay Street"));
    }
}
