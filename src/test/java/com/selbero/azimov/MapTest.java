/*
 * Robolectric tests that start the app from the Loader against a local backend serving a SQL data
 * file, then read the rendered screen as text to check the region map, switching regions, the
 * category filter, the venue list button, the overlay tile download and the map of a single venue.
 * Each test calls startApp first, which reaches DualPanelActivity and registers Heard on the bus.
 * From then on, every ReplaceInfo the app posts is kept, so lastNavAskedFor and lastVenueAskedFor
 * can read the newest one. Screen checks poll with runUntil and a timeout because loading and
 * downloads finish later than the tap that starts them. stop waits for any Old Port tile download,
 * unregisters Heard and stops the backend.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.fragments.Places_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.MapTileDownloader;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.LocalBackend;

/**
 * The maps: the region map with its venue pins, the region switch, the category filter, the venue
 * list button, the overlay tiles and the map of one venue. The stand-in map's rows are what the
 * screen shows: "Map lat, lng, zoom z", "Overlay: ...", "My location", and a row per pin.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The port LocalBackend listens on; OLD_PORT_TILES names the same port on localhost, so the
     * two must change together.
     */
    private static final int BACKEND_PORT = 8080;
    private static final File MAPS = new File("src/test/resources/backend/maps.sql");
    private static final File SAMPLE_EVENT = new File("src/test/resources/backend/sample_event.sql");

    /**
     * stop polls the tile downloader with this exact URL, so it must be the URL the region's
     * overlay is downloaded from for that wait to have any effect.
     */
    private static final String OLD_PORT_TILES = "http://localhost:8080/tiles/old_port.zip";

    /**
     * Pin and list rows show venue names as plain text, so tests find and tap pins by these
     * strings.
     */
    private static final String MAIN_STAGE = "Main Stage";
    private static final String HARBOUR_HALL = "Harbour Hall";
    private static final String CLOCK_TOWER = "Clock Tower Stage";
    private static final String CONVENTION_CENTRE = "Convention Centre";
    private static final String SQUARE_STAGE = "Square Stage";

    /**
     * mHeard only receives posts after startApp registers it, so requests made while the app loads
     * are not recorded.
     */
    private final ScreenDriver mScreen = new ScreenDriver();
    private final Heard mHeard = new Heard();
    private LocalBackend mBackend;

    /** The screens the app asked for on the bus */
    public static class Heard {
        /**
         * Kept in post order, so the last element is the newest screen request.
         */
        final List<ReplaceInfo> mReplaceInfos = new ArrayList<>();

        @Subscribe
        public void onReplaceInfo(ReplaceInfo info) {
            mReplaceInfos.add(info);
        }
    }

    @Before
    public void closeEventDb() {
        // Closes the event database before each test so that a database opened by an earlier test
        // is not reused with this test's data file.
        Database.close();
    }

    /** The tile downloader outlives a test in Robolectric: its download ends with the test's backend */
    @After
    public void stop() {
        // Waits up to ten seconds for an Old Port overlay download to end before the backend
        // stops; the result is not asserted, so a download still running at the timeout does not
        // fail the test.
        mScreen.runUntil(() -> !MapTileDownloader.isOverlayBeingDownloaded(OLD_PORT_TILES), 10000);
        BusProvider.unregister(mHeard);
        // mBackend stays null when startApp never got the backend running.
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    /** From the Loader to the main screen, with the backend serving the data file */
    private void startApp(File data) throws Exception {
        mBackend = LocalBackend.start(BACKEND_PORT, data);
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        // Waits up to 30 seconds for the Loader's "Continue without" choice, then taps it and
        // waits for the main screen before any map step runs.
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
        BusProvider.register(mHeard);
    }

    private FragmentActivity activity() {
        return (FragmentActivity) mScreen.activity();
    }

    /** Opens the region map from the main screen's menu */
    private void openRegionMap() {
        assertTrue(mScreen.tap("Map"));
    }

    /** Opens the map of one venue by its route, as a link does */
    private void openVenueMap(long venueSerial) {
        // Posts the same ReplaceInfo a link to the venue map route would; for example, serial 2
        // gives the path "/venue_map?serial=2".
        BusProvider.post(new ReplaceInfo(new Nav("/venue_map?serial=" + venueSerial)));
    }

    private Nav lastNavAskedFor() {
        // Throws IndexOutOfBoundsException if nothing was posted since startApp, so callers run
        // the screen after a tap before reading.
        ReplaceInfo info = mHeard.mReplaceInfos.get(mHeard.mReplaceInfos.size() - 1);
        return info.getNav();
    }

    private Venue lastVenueAskedFor() {
        ReplaceInfo info = mHeard.mReplaceInfos.get(mHeard.mReplaceInfos.size() - 1);
        // Casts the attached object, which throws ClassCastException if the newest request carried
        // something other than a Venue.
        return (Venue) info.getObject();
    }

    @Test
    public void regionMapShowsTheCurrentRegionsPinsAndAPinOpensItsVenue() throws Exception {
        startApp(MAPS);
        openRegionMap();

        // Waits for a pin row and then takes one snapshot of the screen, so every following check
        // reads the same text.
        assertTrue(mScreen.runUntil(() -> shows(CLOCK_TOWER), 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("Old Port - Festival grounds"));
        assertTrue(screen, screen.contains("Map 45.50750, -73.55400, zoom 16.0"));
        // The pin's title and its second line must appear together, in this order and with this
        // indentation.
        assertTrue(screen, screen.contains("text: Harbour Hall\n  text: Talks and workshops\n"));
        assertTrue(screen, screen.contains(MAIN_STAGE));
        // Convention Centre belongs to the Downtown region, as the next test shows, so its absence
        // means only the current region's pins are drawn.
        assertFalse(screen, screen.contains(CONVENTION_CENTRE));

        assertTrue(mScreen.tap(HARBOUR_HALL));
        // Runs the looper briefly so the ReplaceInfo posted by the tap reaches mHeard before it is
        // read.
        mScreen.run(100);
        // Serial 2 is Harbour Hall in maps.sql; the venue map test opens the same venue by this
        // serial.
        assertEquals(2, lastVenueAskedFor().serial());
    }

    @Test
    public void changeButtonSwitchesTheRegionAndItsPins() throws Exception {
        startApp(MAPS);
        openRegionMap();
        assertTrue(mScreen.runUntil(() -> shows(MAIN_STAGE), 10000));

        assertTrue(mScreen.tap("Change"));
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() != null, 5000));
        String list = mScreen.screen();
        // The region dialog lists its rows in this order, Old Port at row 0 and Downtown at row 1,
        // on consecutive lines.
        assertTrue(list, list.contains("row 0: text: Old Port - Festival grounds\n  row 1: text: Downtown - Convention district"));
        assertTrue(mScreen.tap("Downtown - Convention district"));

        assertTrue(mScreen.runUntil(() -> shows(CONVENTION_CENTRE), 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("text: Downtown - Convention district"));
        assertTrue(screen, screen.contains("Map 45.50300, -73.56150, zoom 17.0"));
        assertTrue(screen, screen.contains(SQUARE_STAGE));
        assertFalse(screen, screen.contains(MAIN_STAGE));
        // The choice is stored as the current region: serial 2 is Downtown.
        assertEquals(2, MapRegion.getCurrentMapRegionSerial());
    }

    @Test
    public void regionLookupsGiveNothingWhenTheRegionQueryFails() throws Exception {
        startApp(MAPS);
        // the main screen's DB check ends before this test does: the next test's start checks again
        assertTrue(mScreen.runUntil(() -> !Database.isDatabaseDownloading(), 10000));
        // After this rename, every query on map_region fails; the lookups must then give 0 and
        // null rather than throw.
        Database.getDB().execSQL("ALTER TABLE map_region RENAME TO map_region_old");
        assertEquals(0, MapRegion.getCount());
        assertEquals(null, MapRegion.getMapRegionDeepMapCentreId(1));
    }

    @Test
    public void changeButtonIsHiddenWithASingleRegion() throws Exception {
        startApp(SAMPLE_EVENT);
        openRegionMap();

        assertTrue(mScreen.runUntil(() -> shows(HARBOUR_HALL), 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("text: Old Port - Festival grounds"));
        // sample_event.sql has the Old Port region only, and with one region the Change button is
        // absent from the screen.
        assertFalse(screen, screen.contains("Change"));
    }

    @Test
    public void categoryFilterInTheRightDrawerHidesAndShowsPins() throws Exception {
        startApp(MAPS);
        openRegionMap();
        assertTrue(mScreen.runUntil(() -> shows(HARBOUR_HALL), 10000));

        // Row 1 of the right drawer's category list is Halls; waiting for it means the filter is
        // filled before it is tapped.
        assertTrue(mScreen.runUntil(() -> shows("row 1: text: Halls"), 5000));

        // The first tap hides the Halls pins but keeps the stage pins, and the second tap brings
        // Harbour Hall back.
        assertTrue(mScreen.tap("Halls"));
        assertTrue(mScreen.runUntil(() -> !shows(HARBOUR_HALL), 5000));
        assertTrue(shows(MAIN_STAGE) && shows(CLOCK_TOWER));

        assertTrue(mScreen.tap("Halls"));
        assertTrue(mScreen.runUntil(() -> shows(HARBOUR_HALL), 5000));
    }

    @Test
    public void venueListButtonOpensTheVenueCategories() throws Exception {
        startApp(MAPS);
        openRegionMap();
        assertTrue(mScreen.runUntil(() -> shows(MAIN_STAGE), 10000));

        // The list button has no text to tap, so it is found in the decor view tree by its content
        // description and clicked directly.
        View listButton = findByDescription(mScreen.activity().getWindow().getDecorView(), "List");
        assertTrue(listButton != null && listButton.performClick());

        // The category list replaces the map, so Main Stage must also be gone, and the request
        // must be for the venue category route.
        assertTrue(mScreen.runUntil(() -> shows("Stages") && !shows(MAIN_STAGE), 5000));
        assertEquals("/venue_category", lastNavAskedFor().getPath());
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("Stages") && screen.contains("Halls"));
    }

    @Test
    public void tilePackageProgressShowsInTheHeaderThenTheOverlayShows() throws Exception {
        startApp(MAPS);
        List<String> headers = new ArrayList<>();
        // Registered with recursive set to true and before the map opens, so the recorder is
        // attached to the Places_F header before its first text change, even if that fragment is
        // nested.
        activity().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof Places_F) {
                    ((TextView) v.findViewById(R.id.map_header_title)).addTextChangedListener(new HeaderRecorder(headers));
                }
            }
        }, true);
        openRegionMap();

        assertTrue(mScreen.runUntil(() -> shows("Overlay: "), 20000));
        String screen = mScreen.screen();
        // (?s) lets .* cross the screen's newlines; [1-9]\d* requires at least one tile at zoom
        // 16.
        assertTrue(screen, screen.matches("(?s).*Overlay: [1-9]\\d* of \\d+ tiles at zoom 16.*"));
        // headers keeps every text the title took, so the passing percentages and the final
        // installing text can still be checked after the title has moved on.
        assertTrue(headers.toString(), headers.stream().anyMatch(h -> h.matches("Old Port - Festival grounds - Downloading map \\(\\d+%\\)")));
        assertTrue(headers.toString(), headers.contains("Old Port - Festival grounds - Installing map (100%)"));
        // Once installed, the title is the region name alone, followed directly by a newline.
        assertTrue(screen, screen.contains("text: Old Port - Festival grounds\n"));
    }

    @Test
    public void venueMapShowsItsPinAndMyLocationOnlyWithThePermission() throws Exception {
        startApp(MAPS);
        openVenueMap(2);

        assertTrue(mScreen.runUntil(() -> shows(HARBOUR_HALL), 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("Map 45.50800, -73.55520, zoom 16.0"));
        assertFalse(screen, screen.contains(MAIN_STAGE));
        // Without ACCESS_FINE_LOCATION granted, the venue map has no "My location" row.
        assertFalse(screen, screen.contains("My location"));

        assertTrue(mScreen.tap(HARBOUR_HALL));
        mScreen.run(100);
        assertEquals(2, lastVenueAskedFor().serial());

        // The permission is granted only after the first venue map, so one test covers both cases;
        // serial 4 opens Convention Centre in the other region at zoom 17.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openVenueMap(4);
        assertTrue(mScreen.runUntil(() -> shows(CONVENTION_CENTRE), 10000));
        screen = mScreen.screen();
        assertTrue(screen, screen.contains("Map 45.50360, -73.56090, zoom 17.0"));
        assertTrue(screen, screen.contains("My location"));
    }

    /**
     * Depth-first search in child order that returns the first view whose description matches; a
     * view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static View findByDescription(View view, String description) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares character content, so a description set as a non-String
        // CharSequence still matches.
        if (view.getContentDescription() != null && description.contentEquals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByDescription(group.getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Keeps each text the header shows */
    private static class HeaderRecorder implements TextWatcher {
        private final List<String> mHeaders;

        HeaderRecorder(List<String> headers) {
            mHeaders = headers;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Records each text as it is set, including intermediate progress texts, in the order
            // they appear.
            mHeaders.add(s.toString());
        }
    }
}
