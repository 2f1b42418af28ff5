/*
 * Robolectric tests for the matches screen, driven through the UI against a local backend serving
 * matches.sql. Before each test, startApp writes a small attendee SQLite file where the app keeps
 * its downloaded attendee database, starts the Loader and waits for the main screen with no
 * dialog; stopApp closes the activities and stops the backend. Tests sign in with credentials the
 * backend accepts, open My matches and read the screen text. They check grouped tiles and their
 * detail screen, hiding by long-press selection, the On now filter under a fixed debug clock, and
 * the empty states each kind of attendee sees. waitFor puts the screen text in the failure
 * message, so a timeout shows what was on screen.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.view.MatchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import backend.LocalBackend;

/**
 * The matches screen from the menu of matches.sql: grouped matches that open their details,
 * hiding a match, the "on now" filter and the empty states.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchesTest {
    private static final int BACKEND_PORT = 8080;
    private static final File DATA = new File("src/test/resources/backend/matches.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startApp() throws Exception {
        // Closes the event database so the app loads again from this test's backend rather than
        // reusing an open database.
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, DATA);
        // the attendee DB (its names), as a download leaves it
        File file = new File(Database.getDatabaseFolder(RuntimeEnvironment.getApplication()) + "demo_attendees.sqlite");
        // Creates the folder if missing and deletes a file from an earlier test, since CREATE
        // TABLE fails when the table already exists.
        file.getParentFile().mkdirs();
        file.delete();
        // Written through the SQLite JDBC driver in the test process; try-with-resources closes
        // the connection before the Loader starts.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             Statement s = c.createStatement()) {
            // Several statements in one executeUpdate string; serials 101 to 103 are the attendees
            // whose names the match tiles show.
            s.executeUpdate("CREATE TABLE attendee (serial INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, active INTEGER);"
                    + "INSERT INTO attendee VALUES (101, 'Ada', 'Lovelace', 1);"
                    + "INSERT INTO attendee VALUES (102, 'Grace', 'Hopper', 1);"
                    + "INSERT INTO attendee VALUES (103, 'Alan', 'Turing', 1);");
        }
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        // The Loader either shows its "Continue without" choice or goes straight to the main
        // screen, so the tap only happens in the first case.
        assertTrue(mScreen.runUntil(() -> shows("Continue without") || mScreen.activity() instanceof DualPanelActivity, 30000));
        if (shows("Continue without")) {
            assertTrue(mScreen.tap("Continue without"));
        }
        // Also waits for no dialog, so later taps reach the main screen.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity && mScreen.dialog() == null, 10000));
    }

    @After
    public void stopApp() {
        LoginTest.closeActivities(mScreen);
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    /** Waits until the condition holds; fails with what the screen shows then */
    private void waitFor(java.util.function.BooleanSupplier condition, long millis) {
        boolean holds = mScreen.runUntil(condition, millis);
        assertTrue(mScreen.screen(), holds);
    }

    /** Signs in on the login form that is showing */
    private void signIn(String user, String pass) {
        waitFor(() -> shows("Sign in"), 5000);
        assertTrue(mScreen.type("username", user));
        assertTrue(mScreen.type("password", pass));
        assertTrue(mScreen.tap("Sign in"));
        // Login counts as done only once the API reports it and the login dialog has closed.
        waitFor(() -> AttendeeApi.getInstance().isLoggedIn() && mScreen.dialog() == null, 10000);
    }

    private void loginAndOpenMatches(String user, String pass) {
        assertTrue(mScreen.tap("My profile"));
        waitFor(() -> shows("Log in"), 5000);
        assertTrue(mScreen.tap("Log in"));
        signIn(user, pass);
        // the attendee DB that comes after the login reloads the matches: the matches open after it
        waitFor(() -> AttendeeApi.getInstance().isDBPresent() && !AttendeeApi.getInstance().isDatabaseDownloading(), 10000);
        assertTrue(mScreen.tap("My matches"));
    }

    /** The match tile that shows the text */
    private MatchView tile(View view, String text) {
        // Only a TextView whose whole text equals the given text counts; from there the loop walks
        // up to the nearest MatchView, and if none is found the search goes on through the
        // remaining children.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // The walk ends when a parent is not a View, as at the root of the window.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v instanceof MatchView) {
                    return (MatchView) v;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MatchView found = tile(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void matchesShowGroupedAndOpenTheirDetails() {
        loginAndOpenMatches("ada", "analytical");
        // Alan shares two tags, so he comes first; two tiles a row
        waitFor(() -> shows("Robot lab"), 10000);
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("Attendees who match your interests"));
        // Each row holds two tiles, each shown as a name and its shared-tag line, joined by " | ".
        assertTrue(screen, screen.contains("row 0: text: Alan Turing | text: Also interested in AI, Robotics | text: Grace Hopper | text: Also interested in AI"));
        assertTrue(screen, screen.contains("row 1: text: AI keynote | text: AI | text: Robot lab | text: Robotics"));

        assertTrue(mScreen.tap("Robot lab"));
        // the event's details screen
        waitFor(() -> shows("== DualPanelActivity: Robot lab"), 5000);
    }

    @Test
    public void aHiddenMatchIsGoneAfterTheReload() {
        loginAndOpenMatches("ada", "analytical");
        waitFor(() -> shows("Grace Hopper"), 10000);
        MatchView grace = tile(mScreen.activity().getWindow().getDecorView(), "Grace Hopper");
        assertNotNull(grace);
        // The long press selects the tile, and isActivated shows it; the short run lets the Hide
        // action appear before it is tapped.
        assertTrue(grace.performLongClick());
        assertTrue(grace.isActivated());
        mScreen.run(300);
        assertTrue(mScreen.screen(), mScreen.tap("Hide"));
        // Hiding reloads the list, hence the longer wait.
        waitFor(() -> !shows("Grace Hopper"), 15000);
        assertTrue(shows("Alan Turing"));

        // still hidden when the screen is opened again (and the matches downloaded again)
        assertTrue(mScreen.tap("My matches"));
        // A fixed two-second run rather than a wait, since the check is that a name stays absent
        // after the reload.
        mScreen.run(2000);
        assertTrue(mScreen.screen(), shows("Alan Turing") && !shows("Grace Hopper"));
    }

    @Test
    public void hidingEveryMatchEmptiesTheList() {
        loginAndOpenMatches("ada", "analytical");
        waitFor(() -> shows("Robot lab"), 10000);
        View screen = mScreen.activity().getWindow().getDecorView();
        // The long press starts the selection, and the three plain clicks add the other tiles, so
        // all four are selected when Hide is tapped.
        assertTrue(tile(screen, "Alan Turing").performLongClick());
        for (String name : new String[]{"Grace Hopper", "AI keynote", "Robot lab"}) {
            assertTrue(tile(screen, name).performClick());
        }
        mScreen.run(300);
        assertTrue(mScreen.screen(), mScreen.tap("Hide"));
        waitFor(() -> !shows("Alan Turing") && !shows("Robot lab"), 15000);
    }

    @Test
    public void onNowShowsOnlyTheRunningEvent() throws Exception {
        // The pattern is parsed in UTC, so the debug time is the same instant whatever the
        // machine's time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The app's current time becomes 09:30 UTC; at that time only the AI keynote is running,
        // so only it stays once On now is tapped.
        com.pritelor.core.model.Prefs.getInstance().setDebugDatetime(utc.parse("2030-06-04 09:30"));
        loginAndOpenMatches("ada", "analytical");
        waitFor(() -> shows("button: On now"), 10000);
        assertTrue(mScreen.tap("On now"));
        waitFor(() -> shows("button: Show all"), 5000);
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("row 0: text: AI keynote | text: AI"));
        assertFalse(screen, screen.contains("Robot lab") || screen.contains("Turing") || screen.contains("Hopper"));

        assertTrue(mScreen.tap("Show all"));
        waitFor(() -> shows("Robot lab") && shows("button: On now"), 5000);

        // after the keynote nothing is on now: no bar
        com.pritelor.core.model.Prefs.getInstance().setDebugDatetime(utc.parse("2030-06-04 11:00"));
        assertTrue(mScreen.tap("My matches"));
        waitFor(() -> shows("Robot lab"), 10000);
        // With nothing running at 11:00, the screen has no On now button.
        assertFalse(mScreen.screen(), shows("On now"));
    }

    @Test
    public void emptyStatesFollowTheAttendee() {
        assertTrue(mScreen.tap("My matches"));
        waitFor(() -> shows("Log in to see your matches."), 10000);
        assertTrue(mScreen.tap("Log in"));
        signIn("kay", "smalltalk");
        waitFor(() -> shows("Activate your badge to see your matches.") && shows("button: Link badge"), 10000);

        // Each row gives a username, its password, and the text the matches screen shows for that
        // attendee.
        String[][] states = {
                {"barbara", "clu1974", "button: My profile"},
                {"niklaus", "pascal70", "text: " + com.pritelor.config.SEMANTICS.noPermissionAttendeeList()},
                {"edsger", "nogoto68", "button: ADD TAGS"}};
        for (String[] state : states) {
            // Logs out before each sign-in so the matches screen shows its Log in button again.
            AttendeeApi.getInstance().logout((android.support.v4.app.FragmentActivity) mScreen.activity());
            assertTrue(mScreen.tap("My matches"));
            waitFor(() -> shows("button: Log in"), 10000);
            assertTrue(mScreen.tap("Log in"));
            signIn(state[0], state[1]);
            waitFor(() -> shows(state[2]), 10000);
        }
        // After the last attendee signs in, no Log in button remains.
        assertFalse(mScreen.screen(), shows("button: Log in"));

        // "add tags" opens the attendee's tags
        assertTrue(mScreen.tap("ADD TAGS"));
        waitFor(() -> shows("Robotics [off]"), 5000);
    }

    @Test
    public void aBadgeLinksWithTheAttendeesOwnCodeOnly() {
        assertTrue(mScreen.tap("My matches"));
        waitFor(() -> shows("button: Log in"), 10000);
        assertTrue(mScreen.tap("Log in"));
        signIn("kay", "smalltalk");
        waitFor(() -> shows("button: Link badge"), 10000);

        // Ada's badge is refused, Kay's own links: the matches come next
        linkBadge("AZ-101");
        waitFor(() -> shows("This badge code could not be linked.") && shows("button: Link badge"), 5000);
        linkBadge("AZ-104");
        waitFor(() -> shows("button: ADD TAGS"), 10000);
        assertTrue(mScreen.tap("Alan Kay"));
        waitFor(() -> shows("Badge code: AZ-104"), 5000);
    }

    private void linkBadge(String code) {
        assertTrue(mScreen.tap("Link badge"));
        waitFor(() -> shows("Link your badge"), 5000);
        // Types into the field found by the "Badge code" label; the dialog's OK then submits the
        // code.
        assertTrue(mScreen.type("Badge code", code));
        assertTrue(mScreen.tap("OK"));
    }
}
