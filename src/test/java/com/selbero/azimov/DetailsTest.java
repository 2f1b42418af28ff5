/*
 * Checks the details screen against a local backend seeded from details.sql. The first test checks
 * the order of a venue's header and sections. The second checks that the inline map grows to the
 * scroll view's height and shrinks back. Setup starts the app past "Continue without" to the
 * DualPanelActivity, and each test then reaches details by a tap or by a posted navigation. Map
 * rows are found by their text, VENUE_MAP_ROW.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.LocalBackend;

/**
 * The details screen of an object: its header and sections in the order of its details_display
 * rows, and the inline map of its venue (the stand-in map's rows: "Map lat, lng, zoom z", then
 * the pin).
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private static final int BACKEND_PORT = 8080;
    private static final File DETAILS = new File("src/test/resources/backend/details.sql");

    /**
     * This text is the map row's label for the venue in the data, used both as a wait condition
     * and as a tap target.
     */
    private static final String VENUE_MAP_ROW = "Map 45.50710, -73.55310, zoom 16.0";

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startApp() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, DETAILS);
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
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
    public void aVenueRowOpensItsDetailsWithTheHeaderOnTopAndTheSectionsInOrder() {
        assertTrue(mScreen.tap("All venues"));
        assertTrue(mScreen.runUntil(() -> shows("Main Stage"), 5000));
        assertTrue(mScreen.tap("Main Stage"));
        assertTrue(mScreen.runUntil(() -> shows(VENUE_MAP_ROW), 5000));

        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("== DualPanelActivity: Main Stage"));
        int header = screen.indexOf("text: Main Stage\n  text: Outdoor stage");
        int map = screen.indexOf("text: Location\n  button: " + VENUE_MAP_ROW);
        int address = screen.indexOf("text: Address\n  text: 1 Quay Street");
        // indexOf gives -1 when text is absent. Requiring header >= 0, then map > header, then
        // address > map proves all three are present and in that order.
        assertTrue(screen, header >= 0 && map > header && address > map);
        // a style the app does not know shows nothing
        assertFalse(screen, screen.contains("Coming soon"));
    }

    @Test
    public void theInlineMapGrowsOnATapAndItsButtonOrBackShrinksIt() {
        // Navigates inside the running app to event 1's details, with no deep link and no tap.
        ReplaceInfoUtil.post(new Nav("/details?type=event&serial=1"));
        assertTrue(mScreen.runUntil(() -> shows(VENUE_MAP_ROW), 5000));
        assertTrue(shows("== DualPanelActivity: Opening Concert"));

        View mapView = mScreen.activity().findViewById(R.id.details_map_view);
        View scrollView = mScreen.activity().findViewById(R.id.scrollView);
        // The inline map height is read from the same dimension resource the layout uses, in
        // pixels, so the check does not depend on screen density.
        int inlineHeight = mScreen.activity().getResources().getDimensionPixelSize(R.dimen.details_map_height);
        assertEquals(inlineHeight, mapView.getHeight());
        // The scroll view must be taller than the inline map, or growing to its height could not
        // be told apart from the inline size.
        assertTrue(scrollView.getHeight() > inlineHeight);
        assertFalse(shows("Exit full screen"));

        assertTrue(mScreen.tap(VENUE_MAP_ROW));
        // Full screen here means the map is exactly as tall as the scroll view.
        assertTrue(mScreen.runUntil(() -> mapView.getHeight() == scrollView.getHeight(), 2000));
        assertTrue(shows("Exit full screen"));

        assertTrue(mScreen.tap("Exit full screen"));
        assertTrue(mScreen.runUntil(() -> mapView.getHeight() == inlineHeight, 2000));
        assertFalse(shows("Exit full screen"));

        // a second tap grows it again; back shrinks it and stays on the screen
        assertTrue(mScreen.tap(VENUE_MAP_ROW));
        assertTrue(mScreen.runUntil(() -> shows("Exit full screen"), 2000));
        // Back while the map is grown only shrinks it; the next assert checks that the same
        // details are still shown.
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> mapView.getHeight() == inlineHeight, 2000));
        assertTrue(shows("== DualPanelActivity: Opening Concert"));
    }
}
