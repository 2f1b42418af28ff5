/*
 * Checks the lists on details screens against a local backend seeded from detail_lists.sql. Each
 * test starts the app through startOn, either from the launcher or on a deep link, and passes the
 * "Continue without" prompt. It then compares long runs of the screen dump. Because the expected
 * strings are contiguous, they fix both which rows appear and their order. The favourite-star
 * image lines are stripped first so rows stay adjacent in the text.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selbero.azimov.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.LocalBackend;

/**
 * The lists of a details screen: a venue's events, an event's dates, people, sponsors, related
 * items and parents, an index item's schedule and children, grouped children; a row opens its
 * item's details.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailListsTest {
    private static final int BACKEND_PORT = 8080;
    /**
     * A relative path, resolved against the test run's working directory.
     */
    private static final File DETAIL_LISTS = new File("src/test/resources/backend/detail_lists.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startBackend() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, DETAIL_LISTS);
    }

    @After
    public void stopBackend() {
        mScreen.stop();
        mBackend.stop();
    }

    /** The screen's texts, without its pictures (each row's favourite star) */
    private String texts() {
        // The multiline regex removes every line that holds only an image entry, whatever its
        // indent. Example: "  text: A\n  image: star\n  text: B\n" becomes "  text: A\n  text:
        // B\n", which lets the expected strings below match rows that stars would otherwise split.
        // An image line must end in a newline to be removed.
        return mScreen.screen().replaceAll("(?m)^ *image: .*\n", "");
    }

    private boolean shows(String text) {
        return texts().contains(text);
    }

    /** Starts the app on a link, or on its main screen for null */
    private void startOn(String link) {
        // ACTION_VIEW with the parsed link opens the app on that item's details, while ACTION_MAIN
        // reaches the main screen.
        mScreen.start(Loader.class, link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The first wait has the longest limit because it covers the whole start up to the prompt.
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    @Test
    public void venueDetailsListItsEventsAndARowOpensTheEvent() {
        startOn(null);
        assertTrue(mScreen.tap("All venues"));
        // Harbour Hall is only the sign that the list has loaded; the tap is on Main Stage.
        assertTrue(mScreen.runUntil(() -> shows("Harbour Hall"), 5000));
        assertTrue(mScreen.tap("Main Stage"));
        assertTrue(mScreen.runUntil(() -> shows("Events here"), 5000));
        // day and time, name; no venue line on the venue's own page, no thumbnail (the setting is off)
        String screen = texts();
        assertTrue(screen, screen.contains("text: Events here\n  text: Sat 1 Jun, 19:00 - 20:30\n  text: Opening concert\n"
                + "  text: Sun 2 Jun, 22:00 - 23:00\n  text: Late show\n"));
        assertFalse(screen, screen.contains("Poetry reading"));
        // The thumbnail container is GONE rather than just empty, as the setting is off.
        assertEquals(View.GONE, mScreen.activity().findViewById(R.id.thumbnail_layout).getVisibility());

        assertTrue(mScreen.tap("Late show"));
        // The dump's activity line carries the shown item's title, which proves the row opened the
        // event.
        assertTrue(mScreen.runUntil(() -> shows("== DualPanelActivity: Late show"), 5000));
        assertTrue(shows("text: Late show\n  text: Comedy\n"));
    }

    @Test
    public void eventDetailsListItsDatesPeopleSponsorsRelatedItemsAndParents() {
        startOn("azimov://guide/details?type=event&serial=1");
        assertTrue(mScreen.runUntil(() -> shows("Performers"), 10000));
        String screen = texts();
        // One string spans all five lists, so their order is checked too: Dates, Performers,
        // Sponsors, See also, Part of. Each row is its title followed by its second line, such as
        // a role or a venue.
        assertTrue(screen, screen.contains("text: Dates\n  text: Sat 1 Jun, 19:00 - 20:30\n  text: Opening concert\n"
                + "  text: Main Stage\n  text: Mon 3 Jun, 19:00 - 20:30\n  text: Opening concert\n  text: Harbour Hall\n"
                + "  text: Performers\n  text: Ada Lovelace\n  text: Conductor\n  text: Grace Hopper\n  text: Host\n"
                + "  text: Sponsors\n  text: Acme Brass\n  text: Instruments\n  text: Globex Radio\n  text: Media partner\n"
                + "  text: See also\n  text: Poetry reading\n  text: Harbour Hall\n  text: Talks and workshops\n"
                + "  text: Part of\n  text: Music\n  text: All the concerts\n  text: Harbour Festival\n"));

        // a person's page: their own lists are empty, so hidden with their titles
        assertTrue(mScreen.tap("Grace Hopper"));
        assertTrue(mScreen.runUntil(() -> shows("== DualPanelActivity: Grace Hopper"), 5000));
        assertTrue(shows("text: Host"));
        // The raw dump, images included, is the failure message, while the checks run on the
        // stripped texts.
        assertFalse(mScreen.screen(), shows("Schedule") || shows("Part of") || shows("Genres"));
    }

    @Test
    public void indexDetailsListItsScheduleParentsAndChildrenAndGroupedChildren() {
        startOn("azimov://guide/details?type=event_type&serial=1");
        assertTrue(mScreen.runUntil(() -> shows("Stages"), 10000));
        String screen = texts();
        // Schedule rows carry a day-and-time line, a name and a venue. The grouped children
        // (Stages, Genres) follow the plain lists.
        assertTrue(screen, screen.contains("text: Schedule\n  text: Sat 1 Jun, 19:00 - 20:30\n  text: Opening concert\n"
                + "  text: Main Stage\n  text: Sun 2 Jun, 22:00 - 23:00\n  text: Late show\n  text: Main Stage\n"
                + "  text: Part of\n  text: Harbour Festival\n  text: Ten days by the sea\n"
                + "  text: More events\n  text: Opening concert\n  text: Brass and strings\n  text: Jazz workshop\n"
                + "  text: Stages\n  text: Main Stage\n  text: Outdoor stage\n  text: Harbour Hall\n  text: Talks and workshops\n"
                + "  text: Genres\n  text: Jazz\n  text: Rock\n"));

        assertTrue(mScreen.tap("Harbour Festival"));
        assertTrue(mScreen.runUntil(() -> shows("Programme"), 5000));
        // The festival's Programme shows its children grouped under their group titles, here
        // Genres and then Guests.
        assertTrue(mScreen.screen(), shows("text: Programme\n  text: Genres\n  text: Music\n  text: All the concerts\n"
                + "  text: Arts\n  text: Guests\n  text: Ada Lovelace\n  text: Conductor\n"));
        assertTrue(mScreen.tap("Ada Lovelace"));
        assertTrue(mScreen.runUntil(() -> shows("== DualPanelActivity: Ada Lovelace"), 5000));
    }
}
