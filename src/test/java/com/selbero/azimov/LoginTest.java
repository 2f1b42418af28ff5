/*
 * Drives the attendee login against a local backend that serves attendees.sql: through the Loader
 * when the build logs in at start, through AttendeeApi.authenticate on a plain activity, through a
 * passwordless link, and through a scanned code. Tests under the LOGIN_AT_START qualifier start at
 * the Loader, wait for the "Sign in" form and type into its fields by id name. The token test
 * rewrites the data so that tokens expire quickly, then checks that requests renew them first and
 * fail after repeated failed renewals. closeActivities and the setup reset the activities, the
 * event DB and its settings, which survive between tests; the live sections test also uses
 * closeActivities and the qualifier constant.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.services.Sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.LocalBackend;

/**
 * The attendee login: at app start (password, passwordless link, scanned code), its refusals,
 * and the renewal of an expired session token.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The app's API root points at this port.
     */
    private static final int BACKEND_PORT = 8080;
    /**
     * Package-private so that other test classes can serve the same attendees.
     */
    static final File ATTENDEES = new File("src/test/resources/backend/attendees.sql");
    /** The test resources of this qualifier are the loginatstart flavour's: a guide built to log in at start */
    static final String LOGIN_AT_START = "mcc902";

    /**
     * JUnit builds a new test instance for each test, so each test gets its own driver and result
     * list.
     */
    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    /** A new process has no event DB open, nor its settings: the statics outlive a test in Robolectric */
    @Before
    public void closeEventDb() {
        // No event DB should be open when a test starts.
        Database.close();
        Settings.onDatabaseOpen();
    }

    /** Closes the app's activities and event DB: their statics outlive the test otherwise */
    @After
    public void stopBackend() {
        // Finishes the app and closes the DB before the backend stops.
        closeActivities(mScreen);
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    static void closeActivities(ScreenDriver screen) {
        // Tries at most 10 finishes of 100 ms each, so an activity that will not close ends the
        // loop after about a second instead of hanging.
        for (int i = 0; i < 10 && screen.activity() != null; i++) {
            screen.activity().finish();
            screen.run(100);
        }
        // and the event DB's settings: the next test class starts without them
        Database.close();
        // Runs with no DB open, so the next test class finds no settings from this one.
        Settings.onDatabaseOpen();
    }

    /** A flag setting as a build would set it, before the event DB is there */
    static void setFlag(String key) {
        // Stores true under the cache id that Settings builds for the key with its default
        // "false", so the flag reads as set even with no event DB.
        PrefsCache.getInstance().put(Settings.getStringCacheId(key, "false"), true);
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    private EditText field(String idName) {
        // Fields are looked up in the dialog currently showing.
        View window = mScreen.dialog().getWindow().getDecorView();
        // The id is resolved from its name in the app's package; an unknown name gives id 0 and
        // then a null field.
        return (EditText) window.findViewById(window.getResources().getIdentifier(idName, "id", "com.selbero.azimov"));
    }

    /** The app, built to log in at start, starts until the login form shows */
    private void startAtLogin(Intent intent) throws Exception {
        // Keeps a backend that the test has already started.
        if (mBackend == null) {
            mBackend = LocalBackend.start(BACKEND_PORT, ATTENDEES);
        }
        mScreen.start(Loader.class, intent);
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 30000));
    }

    private void login(String user, String pass) {
        // Waits for the form each time, since it comes back after an error is dismissed.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 5000));
        assertTrue(mScreen.type("username", user));
        assertTrue(mScreen.type("password", pass));
        assertTrue(mScreen.tap("Sign in"));
    }

    private void continueToMainScreen() {
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        // The Play services dialog comes after the login, before the main screen.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    @Test
    @Config(qualifiers = LOGIN_AT_START)
    public void loginAtStartRefusesEmptyFieldsAndWrongPasswordThenOpensTheGuide() throws Exception {
        startAtLogin(new Intent(Intent.ACTION_MAIN));
        // without settings (no event DB yet) the form has no help
        assertEquals(View.GONE, mScreen.dialog().findViewById(R.id.account_help).getVisibility());

        // Tapping with both fields empty sets both errors at once and sends no request;
        // String.valueOf turns a missing error into "null".
        assertTrue(mScreen.tap("Sign in"));
        assertEquals("Please enter your username.", String.valueOf(field("username").getError()));
        assertEquals("Please enter your password.", String.valueOf(field("password").getError()));

        login("ada", "wrong");
        assertTrue(mScreen.runUntil(() -> shows("The username or password is incorrect."), 10000));
        // A refused login must leave the user logged out.
        assertFalse(AttendeeApi.getInstance().isLoggedIn());
        assertTrue(mScreen.tap("OK"));

        login("ada", "analytical");
        continueToMainScreen();
        AttendeeApi api = AttendeeApi.getInstance();
        assertTrue(api.isLoggedIn());
        assertEquals("Ada Lovelace", api.getProfile().getFullName());
        assertEquals("AZ-0001", api.getProfile().getQrCode());
        // The permissions from the login response are stored in the Sync preferences of the "demo"
        // event.
        assertEquals("[\"attendee_list\",\"direct_message\"]",
                Sync.getSharedPrefs(mScreen.activity(), "demo").getString("Sync_user_permissions", null));
    }

    @Test
    public void goAndEnterKeysReportTheLoginOnce() throws Exception {
        // There is no qualifier here: the form is shown on a plain activity by calling
        // authenticate directly.
        mBackend = LocalBackend.start(BACKEND_PORT, ATTENDEES);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AttendeeApi api = AttendeeApi.getInstance();

        // Enter: key down and key up
        EditText password = showLoginForm(activity, api, "grace", "cobol1959");
        // Enter is sent as both key down and key up; the login must still be reported only once.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        mScreen.run(3000);
        // Exactly one result, and a successful one.
        assertEquals("[true]", mResults.toString());

        // Go, after a logout
        api.logout(activity);
        password = showLoginForm(activity, api, "grace", "cobol1959");
        // The keyboard's Go action submits the form as Enter does.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        mScreen.run(3000);
        assertEquals("[true]", mResults.toString());
        assertTrue(api.isLoggedIn());
    }

    /**
     * Filled by the listener given to authenticate and cleared for each form, so each check counts
     * the reports of one login only.
     */
    private final List<Boolean> mResults = new ArrayList<>();

    /** Shows the login form in the activity, filled in; returns its password field */
    private EditText showLoginForm(AppCompatActivity activity, AttendeeApi api, String user, String pass) {
        mResults.clear();
        // authenticate shows the form as a DialogFragment tagged "login" and later calls the
        // listener with the outcome.
        api.authenticate(activity, mResults::add);
        // Lets the dialog fragment be added and shown before it is looked up.
        mScreen.run(300);
        // The root view of the username field is the form, and the password field is found in it
        // too.
        View form = ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("login")).getDialog()
                .findViewById(R.id.username).getRootView();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        EditText password = (EditText) form.findViewById(R.id.password);
        password.setText(pass);
        return password;
    }

    @Test
    @Config(qualifiers = LOGIN_AT_START)
    public void passwordlessLinkLogsInAtStartWithoutTheForm() throws Exception {
        mBackend = LocalBackend.start(BACKEND_PORT, ATTENDEES);
        // The link comes from the backend's mail record, as the user would get it.
        String link = requestMagicLink("grace@example.org");

        // The app is opened by the link as a VIEW intent, with no form shown.
        mScreen.start(Loader.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        continueToMainScreen();

        assertTrue(AttendeeApi.getInstance().isLoggedIn());
        assertEquals("Grace Hopper", AttendeeApi.getInstance().getProfile().getFullName());
        // the link's session was renewed: its refresh token is used up
        assertNotEquals(Uri.parse(link).getQueryParameter("refresh"),
                Sync.getRefreshToken(mScreen.activity(), "demo"));
    }

    /** What the magic link endpoint "mails" to the address */
    private static String requestMagicLink(String email) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://localhost:" + BACKEND_PORT + "/v3/events/demo/request-magic-link/").openConnection();
        // The address is placed in the JSON as it is, so it must need no escaping.
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        // Returns the link that the local backend recorded as mailed to that address.
        return backend.AccountApi.getSentMail(email);
    }

    @Test
    @Config(qualifiers = LOGIN_AT_START)
    public void expiredTokenIsRenewedBeforeTheRequestAndThreeFailedRenewalsEndIt() throws Exception {
        // A copy of the attendees data with a token_seconds line added, so that its tokens expire
        // after 2 seconds.
        File data = File.createTempFile("attendees", ".sql");
        Files.write(data.toPath(), (new String(Files.readAllBytes(ATTENDEES.toPath()), StandardCharsets.UTF_8)
                + "\n-- token_seconds: 2\n").getBytes(StandardCharsets.UTF_8));
        mBackend = LocalBackend.start(BACKEND_PORT, data);
        startAtLogin(new Intent(Intent.ACTION_MAIN));
        login("ada", "analytical");
        continueToMainScreen();
        String firstToken = Sync.getToken();

        // Waits past the 2 second lifetime, so the next request finds its token expired.
        mScreen.run(2500);
        List<Boolean> saved = new ArrayList<>();
        java.util.HashMap<String, String> fields = new java.util.HashMap<>();
        fields.put("last_name", "King");
        // The update must renew the token before it is sent, then save the new last name.
        AttendeeApi.getInstance().updateAttendeeProfile(fields, null, saved::add);
        assertTrue(mScreen.runUntil(() -> !saved.isEmpty(), 10000));

        assertEquals(Boolean.TRUE, saved.get(0));
        // A new token shows that the renewal happened.
        assertNotEquals(firstToken, Sync.getToken());
        assertEquals("Ada King", AttendeeApi.getInstance().getProfile().getFullName());

        // a refresh that never renews: three tries, then the request fails once
        mScreen.run(2500);
        // Counts calls to the refresh handler.
        AtomicInteger refreshes = new AtomicInteger();
        List<Boolean> finished = new ArrayList<>();
        ApiRequest request = ApiRequest.with(mScreen.activity(), mBackend.getBaseUrl() + "version.json").asGet()
                .withStringListener((success, s, onNewThread) -> finished.add(success));
        request.checkToken(HttpRequest.TokenType.EXTERNAL);
        // The handler reports success without renewing anything, so the token stays expired after
        // every try.
        request.withRefreshHandler(r -> {
            refreshes.incrementAndGet();
            r.onTokenRefreshSuccess();
        });
        request.run();
        mScreen.run(1000);
        // Three refresh tries, then a single failed result, not one per try.
        assertEquals(3, refreshes.get());
        assertEquals(1, finished.size());
        assertFalse(finished.get(0));

        // nothing to renew it with: the request fails at once
        List<Boolean> unrenewed = new ArrayList<>();
        // With no refresh handler there is nothing to renew the token with, so the request fails
        // at once.
        ApiRequest.with(mScreen.activity(), mBackend.getBaseUrl() + "version.json").asGet()
                .withStringListener((success, s, onNewThread) -> unrenewed.add(success))
                .checkToken(HttpRequest.TokenType.EXTERNAL).run();
        mScreen.run(500);
        // Exactly one result, a failure, within 500 ms.
        assertEquals(List.of(false), unrenewed);
    }

    @Test
    @Config(qualifiers = LOGIN_AT_START)
    public void scannedCodeFillsTheLoginForm() throws Exception {
        // The scan button only shows when the scanner flag is set; with no event DB yet, setFlag
        // provides it.
        setFlag("CONFIG_enable_login_scanner");
        startAtLogin(new Intent(Intent.ACTION_MAIN));

        assertTrue(mScreen.screen(), mScreen.tap("Scan badge"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Use code"), 5000));
        // Typing the code into the scan screen's field stands in for a camera scan.
        assertTrue(mScreen.screen(), mScreen.type("et_scan_code", "grace"));
        assertTrue(mScreen.tap("Use code"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 5000));
        // The scanned code fills the username field of the form.
        assertEquals("grace", field("username").getText().toString());

        assertTrue(mScreen.type("password", "cobol1959"));
        assertTrue(mScreen.tap("Sign in"));
        continueToMainScreen();
        assertEquals("Grace Hopper", AttendeeApi.getInstance().getProfile().getFullName());
        // The scanned code is cleared from the preferences once it has been used.
        assertNull(com.selbero.azimov.model.Prefs.getInstance().get("pref_scanner_code", null));
        // A stored token shows that the login completed.
        assertNotNull(Sync.getToken());
    }
}
