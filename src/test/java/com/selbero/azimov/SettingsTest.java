/*
 * Drives the settings screen, the menu's login rows, the analytics opt-out, the debug screen and
 * the rating dialog through ScreenDriver, against a LocalBackend seeded from settings.sql. Each
 * test starts the Loader, passes its login or "Continue without" step to reach DualPanelActivity,
 * then taps rows by their text and checks the state the app keeps outside its views: AttendeeApi,
 * AttendeeMessagingApi, Prefs, the Urban Airship location manager and the analytics hits sent.
 * Setup closes the Database before the backend starts, and teardown closes the activities before
 * the backend stops.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.view.SettingsItemView;
import com.urbanairship.UAirship;
import com.urbanairship.location.UALocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Map;

import backend.LocalBackend;

/**
 * The settings screen's rows, the analytics opt-out, the debug screen and the rating dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final int BACKEND_PORT = 8080;
    private static final File SETTINGS = new File("src/test/resources/backend/settings.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startBackend() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, SETTINGS);
    }

    @After
    public void stopBackend() {
        // The activities close while the backend still answers, so a request a screen began can
        // still get its reply; this is the setup's order reversed.
        LoginTest.closeActivities(mScreen);
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    /**
     * Waits for no dialog as well as for the main screen, because tap and screen read a dialog
     * before the activity's window, so a dialog still on top would take the test's next tap.
     */
    private void startApp() {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity && mScreen.dialog() == null, 10000));
    }

    /**
     * The sign-in form comes first here, as in the tests that use the LOGIN_AT_START qualifier;
     * type finds each field by its id name or its hint, and the "Continue without" step follows
     * the login as it does in startApp.
     */
    private void startLoggedIn() {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.runUntil(() -> shows("Sign in"), 30000));
        assertTrue(mScreen.type("username", "ada"));
        assertTrue(mScreen.type("password", "analytical"));
        assertTrue(mScreen.tap("Sign in"));
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity && mScreen.dialog() == null, 10000));
    }

    /** Logs in from the profile row of the menu */
    private void logInFromProfile() {
        // "My profile" is the menu row shown before any login; once the login is done, row 2 of
        // the menu shows the attendee's name instead.
        assertTrue(mScreen.tap("My profile"));
        assertTrue(mScreen.runUntil(() -> shows("button: Log in"), 5000));
        assertTrue(mScreen.tap("Log in"));
        assertTrue(mScreen.runUntil(() -> shows("Sign in"), 5000));
        assertTrue(mScreen.type("username", "ada"));
        assertTrue(mScreen.type("password", "analytical"));
        assertTrue(mScreen.tap("Sign in"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> AttendeeApi.getInstance().isLoggedIn() && mScreen.dialog() == null, 10000));
    }

    /** The settings row with the title, or null */
    private SettingsItemView row(String title) {
        return findRow(mScreen.activity().getWindow().getDecorView(), title);
    }

    /**
     * Depth-first. A SettingsItemView is never searched inside: its first child's first child must
     * be the title TextView, and a row with another title gives null, so the search moves on to
     * its siblings.
     */
    private static SettingsItemView findRow(View view, String title) {
        if (view instanceof SettingsItemView) {
            TextView titleView = (TextView) ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(0);
            // contentEquals compares with any CharSequence, so a styled title still matches on its
            // characters alone.
            return title.contentEquals(titleView.getText()) ? (SettingsItemView) view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SettingsItemView row = findRow(((ViewGroup) view).getChildAt(i), title);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /**
     * Posts the route on the app's bus as a ReplaceInfo, then runs the looper for half a second so
     * the screen it opens is shown before the test reads it.
     */
    private void open(String route) {
        BusProvider.post(new ReplaceInfo(new Nav(route)));
        mScreen.run(500);
    }

    /**
     * Counts each sent hit once when any of its values ends with the suffix: a hit with two values
     * ending in "/venues" still adds 1.
     */
    private static long hitsWith(String value) {
        return GoogleAnalytics.getInstance(null).getSentHits().stream()
                .filter((Map<String, String> hit) -> hit.values().stream().anyMatch(v -> v.endsWith(value))).count();
    }

    /**
     * Depth-first, so the EditText found is the first in child order; the dialogs this is used on
     * are expected to hold a single field.
     */
    private static EditText firstField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = firstField(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = LoginTest.LOGIN_AT_START)
    public void settingsRowsChangeWhatTheySayAndSurviveARestart() {
        // The device is made to report Bluetooth LE before the app starts, ahead of the Beacons
        // row being tapped below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        startLoggedIn();
        assertTrue(mScreen.tap("Settings"));
        assertTrue(mScreen.runUntil(() -> shows("Direct messages"), 5000));
        assertTrue(row("Direct messages").isChecked() && row("Appear in the attendee list").isChecked());
        // Logged in, the screen offers Log out, and no Email row is shown.
        assertTrue(shows("button: Log out") && row("Email") == null);

        // direct messages off: the backend keeps the choice, which the next start shows
        assertTrue(mScreen.tap("Direct messages"));
        // The row's tap goes out to the backend; waiting for the dialog to close as well means the
        // request has ended before the next tap.
        assertTrue(mScreen.runUntil(() -> !AttendeeMessagingApi.hasCurrentAttendeeAllowedDirectMessages()
                && mScreen.dialog() == null, 10000));

        // beacons on without the location permission: the permission is asked for, the row stays off
        assertTrue(mScreen.tap("Beacons"));
        // The tap runs no looper; the permission request is read straight from the activity's
        // shadow, and nothing answers it, so beacons stay off.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(mScreen.activity()).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(BeaconService.isUserEnabled());

        // A second start in the same test, without login, shows whether the direct-message choice
        // came back from the backend.
        LoginTest.closeActivities(mScreen);
        startApp();
        assertTrue(mScreen.tap("Settings"));
        assertTrue(mScreen.runUntil(() -> shows("Direct messages"), 5000));
        assertFalse(row("Direct messages").isChecked());

        // the backend is gone: leaving the attendee list fails, and the row shows it still on
        mBackend.stop();
        assertTrue(mScreen.tap("Appear in the attendee list"));
        // With the backend stopped, the attendee-list request has to fail; the dialog closing
        // marks its end, after which the row must still be on.
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() == null, 10000));
        assertTrue(row("Appear in the attendee list").isChecked());
        assertFalse(AttendeeApi.getInstance().hasAttendeeListOptOut());
    }

    @Test
    public void logoutInTheSettingsOfTheMenuLeavesTheMainScreenOpen() {
        startApp();
        logInFromProfile();
        assertTrue(mScreen.tap("Settings"));
        assertTrue(mScreen.runUntil(() -> shows("button: Log out"), 5000));
        assertTrue(mScreen.tap("Log out"));
        assertTrue(mScreen.runUntil(() -> shows("Do you want to log out?"), 2000));
        assertTrue(mScreen.tap("OK"));
        mScreen.run(500);
        assertFalse(AttendeeApi.getInstance().isLoggedIn());
        assertTrue(mScreen.screen(), mScreen.activity() instanceof DualPanelActivity && !mScreen.activity().isFinishing());
        // "row 0: text: Venues" is the list row format that ScreenDriver.screen writes, so the
        // menu list is checked as the first row of the main window.
        assertTrue(mScreen.screen(), shows("== DualPanelActivity: Azimov") && shows("row 0: text: Venues") && !shows("Direct messages"));
    }

    @Test
    public void theMenuRowsFollowTheLoginAndLogout() {
        startApp();
        // Two rows next to each other: screen writes each list row on its own line with a
        // two-space indent, so rows 2 and 3 must be adjacent in the same list.
        assertTrue(mScreen.screen(), shows("row 2: text: My profile\n  row 3: text: Sign out (not logged in)"));
        logInFromProfile();
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("row 2: text: Ada Lovelace\n  row 3: text: Sign out (Ada Lovelace)"), 5000));

        assertTrue(mScreen.tap("Sign out (Ada Lovelace)"));
        assertTrue(mScreen.runUntil(() -> shows("button: Log out"), 5000));
        assertTrue(mScreen.tap("Log out"));
        assertTrue(mScreen.runUntil(() -> shows("Do you want to log out?"), 2000));
        assertTrue(mScreen.tap("OK"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("row 2: text: My profile\n  row 3: text: Sign out (not logged in)"), 5000));
    }

    @Test
    public void analyticsOptOutStopsTheHits() {
        startApp();
        assertTrue(mScreen.tap("Venues"));
        assertTrue(mScreen.runUntil(() -> shows("Main Stage"), 5000));
        // Exactly one hit for the venues screen; after the opt-out the count must stay at 1, so
        // opening the screen again sends nothing.
        assertEquals(1, hitsWith("/venues"));

        assertTrue(mScreen.tap("Settings"));
        assertTrue(mScreen.runUntil(() -> shows("Usage statistics"), 5000));
        assertTrue(mScreen.tap("Usage statistics"));
        assertTrue(mScreen.tap("Venues"));
        assertTrue(mScreen.runUntil(() -> shows("Main Stage"), 5000));
        assertEquals(1, hitsWith("/venues"));
    }

    @Test
    @Config(qualifiers = LoginTest.LOGIN_AT_START)
    public void locationAndPersonalStatisticsRowsTurnWhatTheySayOnAndOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startLoggedIn();
        assertTrue(mScreen.tap("Settings"));
        assertTrue(mScreen.runUntil(() -> shows("Personal statistics"), 5000));
        UALocationManager location = UAirship.shared().getLocationManager();
        assertFalse(row("Location notifications").isChecked());
        assertTrue(mScreen.tap("Location notifications"));
        assertTrue(location.isLocationUpdatesEnabled());
        assertTrue(mScreen.tap("Location notifications"));
        assertFalse(location.isLocationUpdatesEnabled());

        // the attendee id goes with the hits once the attendee agrees
        assertFalse(row("Personal statistics").isChecked());
        assertTrue(mScreen.tap("Personal statistics"));
        assertTrue(mScreen.tap("Venues"));
        assertTrue(mScreen.runUntil(() -> shows("Main Stage"), 5000));
        // "&uid" carries the attendee id, 1 for the account that signs in here.
        assertTrue(GoogleAnalytics.getInstance(null).getSentHits().stream().anyMatch(hit -> "1".equals(hit.get("&uid"))));

        // and no longer once the attendee turns it off
        long venues = hitsWith("/venues");
        assertTrue(mScreen.tap("Settings"));
        assertTrue(mScreen.runUntil(() -> shows("Personal statistics"), 5000));
        assertTrue(mScreen.tap("Personal statistics"));
        assertTrue(mScreen.tap("Venues"));
        assertTrue(mScreen.runUntil(() -> hitsWith("/venues") > venues, 5000));
        // reduce((a, b) -> b) keeps the last matching hit, the one sent after the opt-out, which
        // must carry no &uid.
        assertNull(GoogleAnalytics.getInstance(null).getSentHits().stream()
                .filter(hit -> hit.values().stream().anyMatch(v -> v.endsWith("/venues"))).reduce((a, b) -> b).get().get("&uid"));
    }

    @Test
    public void debugScreenSwitchesDateAndClearDbVersionChangeWhatTheAppUses() {
        // The debuggable flag is set before the app starts, so /debug opens at once; the release
        // test below gets a password dialog instead.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        startApp();
        open("/debug");
        assertTrue(mScreen.screen(), shows("switch: Debug Mode [off]") && shows("Schedule DB Version: L 3"));

        mScreen.tap("Debug Mode");
        assertTrue(com.pritelor.core.model.Prefs.getInstance().getDebugMode());

        // the date picked is the date the app takes for today
        assertTrue(mScreen.tap("Not set"));
        // Runs the looper so the date picker is shown before dialog() reads it.
        mScreen.run(300);
        DatePickerDialog picker = (DatePickerDialog) mScreen.dialog();
        picker.updateDate(2027, Calendar.MARCH, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mScreen.run(300);
        Calendar today = Calendar.getInstance();
        today.setTime(com.selbero.azimov.util.DateUtil.currentDateTime());
        assertEquals(14, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(2027, today.get(Calendar.YEAR));
        // Once a date is set, the "Not set" button gives way to the date chosen.
        assertFalse(mScreen.screen(), shows("button: Not set"));

        // the device turns while the time picker shows: the time set is taken
        assertTrue(mScreen.tap(DateFormat.getTimeInstance().format(com.pritelor.core.model.Prefs.getInstance().getDebugDateTime())));
        mScreen.run(300);
        // The activity is recreated with the time picker open; dialog() then returns the picker
        // shown after the recreation, and the time set on it must still be taken.
        mScreen.recreate();
        mScreen.run(300);
        ((TimePickerDialog) mScreen.dialog()).updateTime(9, 30);
        ((TimePickerDialog) mScreen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mScreen.run(300);
        today.setTime(com.selbero.azimov.util.DateUtil.currentDateTime());
        assertEquals(9, today.get(Calendar.HOUR_OF_DAY));

        // a path with a space opens no screen, and leaves the debug screen open
        assertTrue(mScreen.tap("Open nav"));
        // The path given holds a space, and after "Go" the debug screen must remain.
        firstField(mScreen.dialog().getWindow().getDecorView()).setText("/no such");
        assertTrue(mScreen.tap("Go"));
        mScreen.run(300);
        assertTrue(mScreen.screen(), shows("Clear DB Version"));

        // the version cleared is the one the app then has (its next update check downloads all)
        assertTrue(mScreen.tap("Clear DB Version"));
        // After "Clear DB Version" the app reports version 1, and reopening /debug shows that
        // number.
        assertEquals(1, Database.getDatabaseVersion());
        open("/debug");
        assertTrue(mScreen.screen(), shows("Schedule DB Version: L 1"));
    }

    @Test
    public void releaseDebugScreenStaysHiddenWithoutThePassword() {
        startApp();
        open("/debug");
        // A wrong password closes the dialog without showing the debug screen.
        firstField(mScreen.dialog().getWindow().getDecorView()).setText("guess");
        assertTrue(mScreen.tap("Go"));
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() == null, 5000));
        assertFalse(mScreen.screen(), shows("Debug Mode"));
    }

    @Test
    public void ratingDialogOnLeavingOpensTheStoreOnceThenNeverAgain() {
        startApp();
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> shows("Please take a moment to rate it"), 5000));
        assertTrue(mScreen.tap("OK"));
        mScreen.run(300);
        // The OK tap starts a chooser with no component, so ScreenDriver keeps it as an outside
        // intent; the store intent it offers is in its EXTRA_INTENT.
        Intent chooser = mScreen.nextOutsideIntent();
        Intent store = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=com.selbero.azimov", store.getDataString());
        assertEquals(1, hitsWith("Rate this App"));
        // The app records in Prefs that the store was opened, which is what lets the next back
        // skip the dialog.
        assertTrue(Prefs.getInstance().get("market_opened", false));

        // the store was opened: leaving now just leaves
        mScreen.back();
        // No rating dialog this time: the first back after the store opened finishes the main
        // screen.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() == null || mScreen.activity().isFinishing(), 5000));
    }
}
