package com.selbero.azimov;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.LocalBackend;

/**
 * The live sections of an event's details: its stream, radar, polls and tweets, from the local
 * backend, and what the user does in them.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSectionsTest {
    private static final int BACKEND_PORT = 8080;
    private static final File LIVE = new File("src/test/resources/backend/live.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startBackend() throws Exception {
        LoginTest.closeActivities(mScreen);
        mBackend = LocalBackend.start(BACKEND_PORT, LIVE);
    }

    @After
    public void stopBackend() {
        LoginTest.closeActivities(mScreen);
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    @Test
    @Config(qualifiers = LoginTest.LOGIN_AT_START)
    public void liveSectionsShowTheSessionAndTheUsersPostsReachTheBackend() {
        // Ada signs in at start and opens the keynote from a link
        mScreen.start(Loader.class, new Intent(Intent.ACTION_VIEW, Uri.parse("azimov://guide/details?type=event&serial=1")));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 30000));
        assertTrue(mScreen.type("username", "ada"));
        assertTrue(mScreen.type("password", "analytical"));
        assertTrue(mScreen.tap("Sign in"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Attendees here: 2"), 20000));
        assertTrue(mScreen.runUntil(() -> shows("Alan Turing @alan"), 5000));
        String screen = mScreen.screen();
        // the session's stream, radar, polls and tweets; not those of another session or hashtag
        assertTrue(screen, screen.contains("text: Grace Hopper: Slides are on the screen now\n"
                + "  text: Alan Turing: Will the talk be recorded?\n"));
        assertTrue(screen, screen.contains("text: Attendees here: 2\n  text: Grace Hopper\n  text: Alan Turing\n  button: Join\n"));
        assertTrue(screen, screen.contains("text: Which demo next?\n  button: Robots\n  button: Rockets\n"
                + "  text: Coffee or tea?\n  button: Coffee\n  button: Tea\n"));
        assertTrue(screen, screen.contains("text: Alan Turing @alan: Robots first please #azkeynote\n"
                + "  text: Grace Hopper @grace: Full room for the #azkeynote\n"));
        assertFalse(screen, screen.contains("Wrong room") || screen.contains("Lunch spot") || screen.contains("azlunch"));

        // a vote is counted by the backend, whose results then show
        assertTrue(mScreen.tap("Robots"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("text: Robots: 3\n  text: Rockets: 1\n"), 5000));
        assertTrue(shows("button: Coffee"));

        // joining adds Ada to the radar
        assertTrue(mScreen.tap("Join"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Attendees here: 3"), 5000));
        screen = mScreen.screen();
        assertTrue(screen, screen.contains("text: Grace Hopper\n  text: Alan Turing\n  text: Ada Lovelace\n"));
        assertFalse(screen, screen.contains("button: Join"));

        // a radar link (as a beacon action posts it) joins Ada to that event's session
        ReplaceInfoUtil.post(new Nav("/radar_join?type=event&serial=2"));
        assertTrue(mScreen.runUntil(() -> post("v1/radar/details/", "{\"session_id\":\"event_2\"}")
                .contains("\"name\":\"Ada Lovelace\""), 5000));

        // a message posted joins the stream, as Ada
        assertTrue(mScreen.type("Write a message", "Great start"));
        assertTrue(mScreen.tap("Send"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("text: Ada Lovelace: Great start\n"), 5000));
        assertTrue(post("v1/stream/sync/", "{\"session_id\":\"event_1\"}").contains("\"message\":\"Great start\""));
    }

    /** What the backend answers to the JSON body */
    private String post(String path, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mBackend.getBaseUrl() + path).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
