/*
 * Robolectric UI tests that drive the app through ScreenDriver against a LocalBackend seeded from
 * venues.sql, checking them only against the text the screen shows. Before each test, startApp
 * closes the Database, starts the backend on port 8080, launches Loader, taps "Continue without"
 * and waits for DualPanelActivity. After each test, stopBackend tears down in reverse order. The
 * tests open menu entries by tapping their text, poll with runUntil until an expected text shows
 * or the timeout in milliseconds runs out, then assert on the screen dump. The venues helper finds
 * the list view so one test can rebind a row directly.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.LocalBackend;

/**
 * The venue list and the venue categories, from the menu: restricted venues, and the routes a
 * venue and a category open.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueListTest {
    private static final int BACKEND_PORT = 8080;
    private static final File VENUES = new File("src/test/resources/backend/venues.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startApp() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, VENUES);
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        // The first wait is the longest, 30000 ms, because it covers app start and loading from
        // the backend.
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    @After
    public void stopBackend() {
        // The screen is stopped before the backend, so the app never outlives the server it talks
        // to.
        mScreen.stop();
        mBackend.stop();
    }

    private boolean shows(String text) {
        // This is a substring match on the whole dump, so a name shown in any row, title or dialog
        // counts.
        return mScreen.screen().contains(text);
    }

    @Test
    public void venueListLeavesOutTheHiddenVenueAndTheDisabledOneOnlyAlerts() {
        assertTrue(mScreen.tap("All venues"));
        // "Food Court" is used as the sign that the list has loaded; the assertions below run on
        // the dump taken once it appears.
        assertTrue(mScreen.runUntil(() -> shows("Food Court"), 5000));
        String screen = mScreen.screen();
        // A row's texts are joined as "text: a | text: b | text: c", so this checks Main Stage's
        // three texts in this order within one row.
        assertTrue(screen, screen.contains("text: Main Stage | text: 1 Quay Street | text: Outdoor stage"));
        assertTrue(screen, screen.contains("text: VIP Terrace"));
        // VIP Terrace is still listed, but Crew Room must not be listed at all.
        assertFalse(screen, screen.contains("Crew Room"));

        assertTrue(mScreen.tap("VIP Terrace"));
        assertTrue(mScreen.runUntil(() -> shows("Venue unavailable"), 2000));
        assertTrue(shows("This venue is not available."));
        assertTrue(mScreen.tap("Close"));
        // Waiting for the dialog to go keeps the next tap from landing on it.
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() == null, 2000));

        // a venue that is not restricted opens its details
        assertTrue(mScreen.tap("Main Stage"));
        // This is the dump's header line for the activity, which now carries the venue's name.
        assertTrue(mScreen.runUntil(() -> shows("== DualPanelActivity: Main Stage"), 5000));
    }

    @Test
    public void aCategoryListsItsVenues() {
        assertTrue(mScreen.tap("Places"));
        assertTrue(mScreen.runUntil(() -> shows("Food and drinks"), 5000));

        assertTrue(mScreen.tap("Food and drinks"));
        assertTrue(mScreen.runUntil(() -> shows("Food Court"), 5000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("== DualPanelActivity: Food and drinks"));
        // Venues outside the category must be left out of its list.
        assertFalse(screen, screen.contains("Main Stage"));
        assertFalse(screen, screen.contains("VIP Terrace"));
    }

    /** The list of venues (the menu is a list too) */
    private static ListView venues(View view) {
        // The CursorAdapter check tells the venue list apart from the menu's ListView. The search
        // is depth first and returns the first match, or null.
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof CursorAdapter) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = venues(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aRowBoundAgainShowsItsNewVenueAtOnce() {
        assertTrue(mScreen.tap("All venues"));
        assertTrue(mScreen.runUntil(() -> shows("Food Court"), 5000));
        // The search starts at the decor view so that it covers the whole window.
        ListView venues = venues(mScreen.activity().getWindow().getDecorView());
        CursorAdapter adapter = (CursorAdapter) venues.getAdapter();
        View row = venues.getChildAt(0);
        // Moving the cursor to its last row and binding it into the first row's view checks that
        // bindView alone updates the title, with no relayout.
        adapter.getCursor().moveToLast();
        adapter.bindView(row, mScreen.activity(), adapter.getCursor());
        assertEquals("Food Court", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }
}
