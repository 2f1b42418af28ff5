/*
 * Drives the app end to end against a local backend serving the deep-map data, then checks the
 * indoor map on a venue's details. Setup and teardown share the driver and backend fields, so each
 * test gets a fresh backend and a fresh app start. Each start goes from the Loader past its
 * "Continue without" prompt to the DualPanelActivity, and each test then opens a venue from the
 * venue list.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selbero.azimov.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.LocalBackend;

/**
 * The deep (indoor) map: with deep maps on and the venue's region in the deep map, the venue's
 * details show the indoor map on the venue's room, and a tap on it opens the full indoor map;
 * another region's venue has none.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepMapTest {
    private static final int BACKEND_PORT = 8080;
    /**
     * A relative path, resolved against the test run's working directory.
     */
    private static final File DEEP_MAP = new File("src/test/resources/backend/deepmap.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startApp() throws Exception {
        // Database is closed through a static call before the backend and the app start, so each
        // test's start begins from this test's backend.
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, DEEP_MAP);
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        // This first wait has the longest limit because it covers the whole start up to the
        // prompt.
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    @After
    public void stopBackend() {
        mScreen.stop();
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    @Test
    public void venueDetailsShowTheIndoorMapOnTheVenueAndItsTapOpensTheFullMap() {
        assertTrue(mScreen.tap("All venues"));
        assertTrue(mScreen.runUntil(() -> shows("Hall A"), 5000));
        assertTrue(mScreen.tap("Hall A"));
        assertTrue(mScreen.runUntil(() -> shows("Indoor map: room 4217"), 5000));
        // Checked without waiting: once the room line is there, Directions must already be on the
        // details. The dump is the failure message.
        assertTrue(mScreen.screen(), shows("Directions"));

        // the overlay over the map takes the tap
        assertTrue(mScreen.activity().findViewById(R.id.deepMapClickOverlay).performClick());
        // Directions going away is the sign that the full indoor map has replaced the details.
        assertTrue(mScreen.runUntil(() -> !shows("Directions"), 5000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("text: Indoor map: room 4217"));
        assertFalse(screen, screen.contains("Ground floor"));

        // back on the details
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> shows("Directions"), 5000));
    }

    @Test
    public void aVenueWhoseRegionIsNotInTheDeepMapHasNoIndoorMap() {
        assertTrue(mScreen.tap("All venues"));
        assertTrue(mScreen.runUntil(() -> shows("Hall B"), 5000));
        assertTrue(mScreen.tap("Hall B"));
        // Requiring Hall A to be gone makes sure Hall B's details have replaced the list. The
        // extra 300 ms run gives an indoor map that comes late time to appear before the negative
        // checks.
        assertTrue(mScreen.runUntil(() -> shows("River terrace") && !shows("Hall A"), 5000));
        mScreen.run(300);
        String screen = mScreen.screen();
        assertFalse(screen, screen.contains("Indoor map"));
        assertFalse(screen, screen.contains("Directions"));
    }
}
