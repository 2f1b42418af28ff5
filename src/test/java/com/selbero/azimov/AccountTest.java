/*
 * Robolectric tests that drive the app's screens through ScreenDriver against a local backend,
 * checking logout, account help, login with an outside account, and profile editing with a picture
 * upload. Each test starts a backend on a fixed port with LoginTest's attendee data and closes the
 * app's activities afterwards. Helpers log in through the Sign in form, host a fragment in the
 * main screen's content and run the forgot password form; the tests then compare the shown screen
 * text, stored preferences and the backend's replies.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.selbero.azimov.fragments.LogoutMultiEvent_Fragment;
import com.selbero.azimov.fragments.MyProfile_Fragment;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.ActiveEventAttendeeApi;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeApiWithUsernamePassword;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.NavUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import backend.AccountApi;
import backend.LocalBackend;

/**
 * The attendee's account once the guide is open: account help, external login, logout and the
 * profile with its picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LoginTest.LOGIN_AT_START)
public class AccountTest {
    /**
     * The port also appears in the expected URLs of the tests, so changing it means changing those
     * strings too.
     */
    private static final int BACKEND_PORT = 8080;

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    /** A new process has no event DB open, nor its settings: the statics outlive a test in Robolectric */
    @Before
    public void startBackend() throws Exception {
        Database.close();
        Settings.onDatabaseOpen();
        // Started before each test with LoginTest.ATTENDEES as its data;
        // externalLoginAndResetSendTheUsersCharactersAsTyped replaces it with a backend on other
        // data.
        mBackend = LocalBackend.start(BACKEND_PORT, LoginTest.ATTENDEES);
    }

    /** Closes the app's activities and event DB: their statics outlive the test otherwise */
    @After
    public void stopBackend() {
        LoginTest.closeActivities(mScreen);
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    /** From the start, logged in as the attendee, to the main screen (the event DB is open) */
    private void startLoggedIn(String user, String pass) {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        login(user, pass);
        // runUntil gets up to 30000 ms for the login to finish; the screen text is the failure
        // message, so a failed wait shows what was on screen.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity && mScreen.dialog() == null, 10000));
    }

    private void login(String user, String pass) {
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 30000));
        assertTrue(mScreen.type("username", user));
        assertTrue(mScreen.type("password", pass));
        assertTrue(mScreen.tap("Sign in"));
    }

    /** Shows the route's screen in the main screen's content, as the route table does */
    private <F extends Fragment> F host(F fragment, String route) {
        Bundle args = new Bundle();
        NavUtil.insertNavToBundle(new Nav(route), args);
        fragment.setArguments(args);
        ((DualPanelActivity) mScreen.activity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment).commitNow();
        // The 300 ms run gives work posted by the fragment a chance to happen before the screen is
        // read.
        mScreen.run(300);
        return fragment;
    }

    @Test
    public void logoutEndsTheSessionAndAsksForTheLoginAgain() throws Exception {
        startLoggedIn("ada", "analytical");
        // The session token is kept before logging out, to prove at the end that the backend no
        // longer accepts it.
        String token = Sync.getToken();
        host(new LogoutMultiEvent_Fragment(), "/logout");
        assertTrue(mScreen.screen(), shows("Logged in as Ada Lovelace."));

        assertTrue(mScreen.screen(), mScreen.tap("Log out"));
        assertTrue(mScreen.screen(), shows("Do you want to log out?"));
        assertTrue(mScreen.tap("OK"));

        // the guide needs a login (the event's setting): the Loader asks for it again
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> mScreen.activity() instanceof Loader && shows("Sign in"), 30000));
        // After logout nothing of the session stays: no login, no refresh token for "demo", no
        // stored password, an empty profile name, and the backend answers 401 to the old token.
        assertFalse(AttendeeApi.getInstance().isLoggedIn());
        assertNull(Sync.getRefreshToken(mScreen.activity(), "demo"));
        assertFalse(Sync.getExtPreferences().contains("Sync_password"));
        assertEquals("", AttendeeApi.getInstance().getProfile().getFullName());
        assertEquals(401, postProfileUpdate(token));
    }

    private static int postProfileUpdate(String token) throws Exception {
        // Calls the backend directly, not through the app, so the 401 comes from the server's own
        // check of the token.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BACKEND_PORT + "/v1/profile/update/").openConnection();
        c.setRequestProperty("X-EB-Token", token);
        c.setDoOutput(true);
        // Writing a body makes HttpURLConnection send a POST; getResponseCode then returns the
        // status without throwing on 401.
        c.getOutputStream().write("{\"last_name\":\"X\"}".getBytes());
        return c.getResponseCode();
    }

    @Test
    public void accountHelpOffersRecoveryPageSupportMailAndLoginLink() throws Exception {
        startLoggedIn("ada", "analytical");
        // Logs out through the API directly; the wait then needs the NEED HELP? link to appear.
        AttendeeApi.getInstance().logout((DualPanelActivity) mScreen.activity());
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("NEED HELP?"), 30000));

        // the recovery page opens outside the app (the setting says so)
        assertTrue(mScreen.tap("NEED HELP?"));
        assertTrue(mScreen.tap("Forgot password"));
        // Robolectric records started activities instead of running them, so the browser intent
        // can be read back here.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8080/v1/live/forgot-password/?pid=demo", browser.getDataString());

        mScreen.run(300);
        assertTrue(mScreen.tap("NEED HELP?"));
        assertTrue(mScreen.tap("Email support"));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser intent does, so
        // the address is read from the inner one.
        Intent sent = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"help@example.org"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        mScreen.run(300);
        assertTrue(mScreen.tap("NEED HELP?"));
        assertTrue(mScreen.tap("Email me a login link"));
        assertTrue(mScreen.runUntil(() -> shows("Enter your email address"), 5000));
        assertTrue(mScreen.type("et_email", "grace@example.org"));
        assertTrue(mScreen.tap("Send"));
        assertTrue(mScreen.runUntil(() -> shows("A login link has been sent to your email."), 10000));
        // The backend keeps the sent mail, and its text must start with the app's login link
        // scheme and a token.
        assertTrue(AccountApi.getSentMail("grace@example.org").startsWith("azimov://login?token="));
    }

    /** The guide whose login is the outside account's (ActiveEventAttendeeApi), at its form */
    private void startExternalLogin() {
        // Puts ActiveEventAttendeeApi in the cached value of the attendee API class setting before
        // the Loader starts, so the app starts with the outside account login.
        PrefsCache.getInstance().put(Settings.getStringCacheId("CONFIG_attendee_api_class",
                AttendeeApiWithUsernamePassword.class.getName()), ActiveEventAttendeeApi.class.getName());
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 30000));
    }

    /** Asks the outside account for a password reset mail to the address, and waits for the answer */
    private void forgotPassword(String email, String answer) {
        assertTrue(mScreen.tap("Forgot password?"));
        assertTrue(mScreen.runUntil(() -> shows("Submit"), 5000));
        assertTrue(mScreen.type("email", email));
        assertTrue(mScreen.tap("Submit"));
        assertTrue(mScreen.runUntil(() -> shows(answer), 10000));
    }

    @Test
    public void externalLoginChecksTheOutsideAccountAndResetsItsPassword() throws Exception {
        startExternalLogin();

        // An unknown address and a known one get different answers, so the reset checks the
        // account before sending.
        forgotPassword("nobody@example.org", "No account uses this email address.");
        forgotPassword("ada@example.org", "A password reset email has been sent.");

        login("ada", "nope");
        // A wrong password shows the error and leaves no login behind; the right one then logs in
        // and stores the username and the account's email.
        assertTrue(mScreen.runUntil(() -> shows("The user name or password is incorrect."), 10000));
        assertFalse(AttendeeApi.getInstance().isLoggedIn());

        login("ada", "analytical");
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertEquals("Ada Lovelace", AttendeeApi.getInstance().getProfile().getFullName());
        assertEquals("ada", Sync.getExtPreferences().get("Sync_username", null));
        assertEquals("ada@example.org", Sync.getExtPreferences().get("external_user_profile_email", null));
    }

    @Test
    public void externalLoginAndResetSendTheUsersCharactersAsTyped() throws Exception {
        mBackend.stop();
        File data = File.createTempFile("attendees", ".sql");
        // Adds an attendee whose password and email hold &, + and %, the characters that form and
        // URL encoding change, so both the reset and the login must send them as typed.
        Files.writeString(data.toPath(), Files.readString(LoginTest.ATTENDEES.toPath())
                + "\n-- attendee: serial=3; user=lin; pass=r&d+100%; email=lin+k@example.org; first_name=Lin; last_name=Kay\n");
        mBackend = LocalBackend.start(BACKEND_PORT, data);
        startExternalLogin();

        forgotPassword("lin+k@example.org", "A password reset email has been sent.");

        // The email serves as the user name here, and it logs in as the attendee lin.
        login("lin+k@example.org", "r&d+100%");
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertEquals("Lin Kay", AttendeeApi.getInstance().getProfile().getFullName());
    }

    @Test
    public void profileShowsTheLoginsProfileSavesEditsAndShowsTheUploadedPicture() throws Exception {
        startLoggedIn("ada", "analytical");
        MyProfile_Fragment profile = host(new MyProfile_Fragment(), "/my_profile");
        String screen = mScreen.screen();
        // The screen text lists views in order, so these pairs check that the name is followed by
        // the badge code and that the two switches sit in this order, both on.
        assertTrue(screen, screen.contains("text: Ada Lovelace\n  text: Badge code: AZ-0001"));
        assertTrue(screen, screen.contains("switch: Share my schedule [on]\n  switch: Show me in the attendee list [on]"));

        assertTrue(mScreen.type("et_profile_last_name", "Byron"));
        // The tap's result is not asserted; the switch state read after it is what the test
        // checks.
        mScreen.tap("Show me in the attendee list");
        assertTrue(shows("switch: Show me in the attendee list [off]"));
        assertTrue(mScreen.tap("Save"));
        assertTrue(mScreen.runUntil(() -> shows("Your profile is saved."), 10000));
        assertTrue(mScreen.screen().contains("text: Ada Byron"));
        assertTrue(AttendeeApi.getInstance().hasAttendeeListOptOut());

        // a picture from the gallery
        File picture = new File(mScreen.activity().getCacheDir(), "me.png");
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Calls onActivityResult directly, as if the gallery had returned the picture's file URI.
        profile.onActivityResult(41, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(mScreen.runUntil(() -> shows("Your picture is updated."), 10000));
        // Every open file descriptor of the process is listed in /proc/self/fd; none may point at
        // the picture, so the upload must have closed the file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("the sent picture is closed", picture.getCanonicalPath(), fd.getCanonicalPath());
        }

        String big = AttendeeApi.getInstance().getProfile().getPictureBigUrl();
        // The big picture URL points at the local backend, and the bytes it serves match the
        // uploaded file exactly.
        assertTrue(big, big.startsWith("http://localhost:8080/v1/images/") && big.endsWith("_big.png"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), new URL(big).openStream().readAllBytes());
        BufferedImage small = ImageIO.read(new URL(AttendeeApi.getInstance().getProfile().getPictureUrl()));
        // The small picture is 160 pixels wide, half the 320 of the uploaded image.
        assertEquals(160, small.getWidth());
        ImageView shown = (ImageView) profile.getView().findViewById(R.id.iv_profile_picture);
        // The profile's ImageView must get a drawable within 10000 ms once the picture is updated.
        assertTrue(mScreen.runUntil(() -> shown.getDrawable() != null, 10000));
        assertNotNull(shown.getDrawable());
    }
}
