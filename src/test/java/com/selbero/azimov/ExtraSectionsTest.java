package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.LocalBackend;

/**
 * The extra sections of a details screen: the tickets and launch links, the extra fields, the
 * feedback forms (validated together, sent to the backend), and on an attendee's page schedule
 * sharing, her schedule and the favourites in common from the backend, and her fields from the
 * web. Ada signs in at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LoginTest.LOGIN_AT_START)
public class ExtraSectionsTest {
    private static final int BACKEND_PORT = 8080;
    private static final File DATA = new File("src/test/resources/backend/extra_sections.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startAndSignIn() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, DATA);
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 30000));
        assertTrue(mScreen.type("username", "ada"));
        assertTrue(mScreen.type("password", "analytical"));
        assertTrue(mScreen.tap("Sign in"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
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
    public void linksOpenFieldsShowAndFeedbackIsValidatedThenSent() throws Exception {
        // the menu's feedback page lists the events with a feedback form; a row opens its details
        assertTrue(mScreen.tap("Your feedback"));
        assertTrue(mScreen.runUntil(() -> shows("Closing panel"), 5000));
        assertTrue(mScreen.screen(), shows("row 0: text: Opening keynote\n  row 1: text: Compiler clinic\n  row 2: text: Closing panel\n"));
        assertTrue(mScreen.tap("Opening keynote"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Send feedback"), 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("text: Good to know\n  text: Language\n  text: English\n  text: Slides\n  text: Download the slides\n"));
        assertFalse(screen, screen.contains("French"));

        // the tickets link and the app to launch (not installed: its link) open outside
        assertEquals("https://tickets.example.org/buy?event=1", opens("Buy tickets"));
        assertEquals("https://player.example.org/live", opens("Watch live"));
        assertEquals("https://slides.example.org/keynote", opens("Download the slides"));

        // one send for both forms: the mandatory questions left out of either are named, nothing is sent
        assertTrue(mScreen.type("Any comments?", "Loved it"));
        assertTrue(mScreen.tap("Send feedback"));
        mScreen.run(500);
        screen = mScreen.screen();
        assertTrue(screen, screen.contains("Please answer: How was the talk?"));
        assertTrue(screen, screen.contains("Please answer: What should we improve?"));
        assertEquals("{\"answers\":[]}", get("v2/feedback/sync/?type=event&serial=1"));

        mScreen.tap("Great");
        assertTrue(mScreen.screen(), shows("switch: Great [on]"));
        assertTrue(mScreen.type("What should we improve?", "More demos"));
        assertTrue(mScreen.tap("Send feedback"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Thank you, your feedback was sent"), 5000));
        assertFalse(shows("Please answer"));
        assertEquals("{\"answers\":[{\"set_id\":1,\"question_serial\":1,\"answer\":\"Great\"},"
                + "{\"set_id\":1,\"question_serial\":2,\"answer\":\"Loved it\"},"
                + "{\"set_id\":2,\"question_serial\":3,\"answer\":\"More demos\"}]}", get("v2/feedback/sync/?type=event&serial=1"));
    }

    @Test
    public void aFriendsPageShowsHerScheduleTheFavouritesInCommonAndHerFieldsAndAdaSharesHers() throws Exception {
        EventFavorites.setFavorite(1, true);
        EventFavorites.setFavorite(3, true);
        // the attendee DB the guide downloads once Ada is signed in
        AttendeeApi api = AttendeeApi.getInstance();
        assertTrue(mScreen.runUntil(() -> api.isDBPresent() && !api.isDatabaseDownloading(), 10000));
        ReplaceInfoUtil.post(new Nav("/details?type=attendee&serial=2"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("In common") && shows("Company"), 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("text: Profile\n  text: Company\n  text: US Navy\n  text: Topics\n  text: Compilers, COBOL\n"));
        assertTrue(screen, screen.contains("text: Schedule\n  text: Opening keynote\n  text: Sat 1 Jun"));
        int schedule = screen.indexOf("text: Schedule\n");
        int common = screen.indexOf("text: In common\n");
        assertTrue(screen, screen.substring(schedule, common).contains("Compiler clinic")
                && screen.substring(schedule, common).contains("Closing panel"));
        String inCommon = screen.substring(common, screen.indexOf("text: My schedule"));
        assertTrue(screen, inCommon.contains("Opening keynote") && inCommon.contains("Closing panel") && !inCommon.contains("Compiler clinic"));

        // Ada shares her schedule with Grace, who then has Ada's favourites as a friend's schedule
        assertTrue(mScreen.tap("Share my schedule"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Your schedule is shared"), 5000));
        assertEquals("{\"friends\":[{\"attendee_serial\":\"1\",\"first_name\":\"Ada\",\"last_name\":\"Lovelace\",\"events\":[1,3]}]}",
                post("v1/friend/share/", "{\"attendee_serial\":\"2\"}"));

        // Alan shares with Ada but keeps his schedule hidden: no schedule on his page
        ReplaceInfoUtil.post(new Nav("/details?type=attendee&serial=3"));
        assertTrue(mScreen.runUntil(() -> shows("Bletchley Park"), 10000));
        mScreen.run(500);
        assertFalse(mScreen.screen(), shows("In common") || shows("text: Schedule"));
    }

    /** Taps the text: the link of the outside app it opens */
    private String opens(String text) {
        assertTrue(mScreen.tap(text));
        mScreen.run(200);
        Intent intent = mScreen.nextOutsideIntent();
        return intent == null ? null : intent.getDataString();
    }

    private String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBackend.getBaseUrl() + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBackend.getBaseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
