/*
 * Starts the app from its launcher against a local backend on port 8080, serving an SQL file
 * chosen per test, and checks each optional step of the Loader along with the main screen's
 * schedule update. Each launch builds a new ScreenDriver and adds it to mLaunches, so the cleanup
 * can finish every activity that is left; serve stops the running backend before starting another
 * on the same port. Helpers wait on screen text or activity type with runUntil and tap through the
 * Play services dialog, which every launch shows. The setup closes the event DB and reloads its
 * settings, because those statics survive from one test to the next. Several tests launch twice,
 * so that the second launch shows what the first one remembered.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.VideoView;

import com.selbero.azimov.fragments.Interstitial_F;
import com.selbero.azimov.fragments.VideoPlayer_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.LocalBackend;

/**
 * The Loader's optional steps, each started from the launcher with data or resources that ask for
 * it: terms of use, guide password, app update, app too old, incremental DB update, start-up
 * video and interstitial picture, staging link; and the main screen's update check, which asks
 * before downloading a new schedule on mobile data.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderStepsTest {
    /** The app's API root setting points at this port, its staging root (debug_api_root) at the next */
    private static final int BACKEND_PORT = 8080;
    /**
     * Started only by the staging-link test, with the staging data.
     */
    private static final int STAGING_PORT = 8081;

    /**
     * Replaced on each launch, so it always refers to the latest start of the app.
     */
    private ScreenDriver mScreen;
    private final List<ScreenDriver> mLaunches = new ArrayList<>();
    private LocalBackend mBackend;
    private LocalBackend mStaging;
    /** The user answers the terms of use (else the driver agrees to them) */
    private boolean mAnswersTerms;

    /**
     * The name is a suffix: "" gives loader_steps.sql and "_password" gives
     * loader_steps_password.sql.
     */
    private static File data(String name) {
        return new File("src/test/resources/backend/loader_steps" + name + ".sql");
    }

    /** A new process has no event DB open, nor its settings: the statics outlive a test in Robolectric */
    @Before
    public void closeEventDb() {
        // Database statics survive between tests in Robolectric, so each test starts with no event
        // DB open.
        Database.close();
        // Runs after the close so that the cached settings match a state with no event DB.
        Settings.onDatabaseOpen();
    }

    /** Closes what is left open (the bus and the DB listeners outlive a test) and the backends */
    @After
    public void closeAppAndBackends() {
        // Finishes each activity of each launch in turn; running the driver for 50 ms between
        // finishes lets each one take effect before activity() is read again, and the loop ends
        // when activity() returns null.
        for (ScreenDriver launch : mLaunches) {
            while (launch.activity() != null) {
                launch.activity().finish();
                launch.run(50);
            }
        }
        // A test may never start either backend, hence the null check.
        for (LocalBackend backend : new LocalBackend[]{mBackend, mStaging}) {
            if (backend != null) {
                backend.stop();
            }
        }
    }

    private void serve(String dataName) throws Exception {
        // Two servers cannot listen on the same port, so the current backend is stopped before the
        // next one starts.
        if (mBackend != null) {
            mBackend.stop();
        }
        mBackend = LocalBackend.start(BACKEND_PORT, data(dataName));
    }

    /** Starts the app from its launcher, as the OS does (with a deep link when uri is not null) */
    private void launch(String uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        // By default the driver agrees to the terms; leaveTermsToTheUser turns that off so the
        // test can tap Disagree or Agree itself.
        mScreen = mAnswersTerms ? new ScreenDriver().leaveTermsToTheUser() : new ScreenDriver();
        mScreen.start(Loader.class, intent);
        // Every launch is kept, not only the latest, so the cleanup also finishes activities from
        // earlier launches.
        mLaunches.add(mScreen);
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    private void waitFor(String text) {
        // Polls for up to 30000 ms; on failure the message is the screen text at that moment.
        boolean shown = mScreen.runUntil(() -> shows(text), 30000);
        assertTrue(mScreen.screen(), shown);
    }

    /** Taps through the Play services dialog (no Play services here) to the main screen */
    private void continueToMainScreen() {
        waitFor("Continue without");
        assertTrue(mScreen.tap("Continue without"));
        // The download and the steps after the dialog may take a while, hence the 15 s limit.
        boolean opened = mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 15000);
        assertTrue(mScreen.screen(), opened);
    }

    /** Taps through the Play services dialog to the next step's text */
    private void continueUntil(String text) {
        waitFor("Continue without");
        assertTrue(mScreen.tap("Continue without"));
        waitFor(text);
    }

    private void assertAppCloses() {
        // activity() returns null once the app has no activity left, which is what closing means
        // here.
        boolean closed = mScreen.runUntil(() -> mScreen.activity() == null, 5000);
        assertTrue(mScreen.screen(), closed);
    }

    /** The user leaves the Loader, which stops and saves its state, and comes back to it */
    private static void leaveAndComeBack(Loader loader) {
        // The Loader's lifecycle is called by hand in the order Android uses for leaving and
        // coming back; saving state between stop and start checks that a saved state does not lose
        // or restart the current step.
        loader.onPause();
        loader.onStop();
        loader.onSaveInstanceState(new Bundle());
        loader.onStart();
        loader.onResume();
    }

    private static long dialogsShowing() {
        // Dialogs that have been dismissed stay in ShadowDialog's list, so only those still
        // showing are counted.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    private Fragment loaderContent() {
        // The Loader shows the fragment of its current step in R.id.container.
        return ((FragmentActivity) mScreen.activity()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void termsOfUseDisagreeClosesTheAppAgreeIsRemembered() throws Exception {
        // This test answers the terms itself.
        mAnswersTerms = true;
        serve("");
        launch(null);
        waitFor("Terms of Use");
        assertTrue(shows("By using this guide you agree to its terms of use"));
        assertTrue(mScreen.tap("Disagree"));
        // Disagree ends the app instead of going on.
        assertAppCloses();

        // A refusal is not remembered: the second launch asks again.
        launch(null);
        waitFor("Terms of Use");
        // the user leaves and comes back: the terms show again
        leaveAndComeBack((Loader) mScreen.activity());
        // The step is shown again after the activity has stopped and started.
        waitFor("Terms of Use");
        assertTrue(mScreen.tap("Agree"));
        continueToMainScreen();

        // Agreeing is remembered: the third launch goes straight to the Play services dialog.
        launch(null);
        waitFor("Continue without");
        assertFalse(shows("Terms of Use"));
    }

    @Test
    public void guidePasswordTriesAgainOnEmptyAndWrongAndIsRememberedWhenRight() throws Exception {
        serve("_password");
        launch(null);
        // The password step comes after the Play services dialog.
        continueUntil("Press preview");
        assertTrue(shows("Enter the password from your invitation."));
        // The guide password form has a password field and no username field.
        assertTrue(shows("field: (Password)"));
        assertFalse(shows("(Username)"));

        // An empty password is refused with the same message as a wrong one.
        assertTrue(mScreen.tap("Log in"));
        waitFor("The password is incorrect.");
        // Try again brings the form back for another attempt.
        assertTrue(mScreen.tap("Try again"));
        waitFor("Press preview");
        // A password that is close but wrong is refused as well.
        assertTrue(mScreen.type("Password", "harbour"));
        assertTrue(mScreen.tap("Log in"));
        waitFor("The password is incorrect.");
        assertTrue(mScreen.tap("Try again"));
        waitFor("Press preview");
        assertTrue(mScreen.type("Password", "harbour42"));
        assertTrue(mScreen.tap("Log in"));
        // The right password goes on to the main screen.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 15000));

        // The password is remembered: the next launch does not ask again.
        launch(null);
        continueToMainScreen();
    }

    @Test
    public void guidePasswordCancelOrCloseEndsTheApp() throws Exception {
        serve("_password");
        launch(null);
        continueUntil("Press preview");
        // Cancel at the password step ends the app.
        assertTrue(mScreen.tap("Cancel"));
        assertAppCloses();

        launch(null);
        continueUntil("Press preview");
        assertTrue(mScreen.type("Password", "wrong"));
        assertTrue(mScreen.tap("Log in"));
        waitFor("The password is incorrect.");
        // Close on the error message ends the app too.
        assertTrue(mScreen.tap("Close"));
        assertAppCloses();
    }

    @Test
    public void newerAppVersionOffersTheUpdateLaterGoesOnUpgradeOpensTheStore() throws Exception {
        // This data announces a newer version of the app.
        serve("_update");
        launch(null);
        waitFor("Azimov 2.0 is here");
        assertTrue(shows("The new version adds the festival map."));
        // Later goes on with the normal start.
        assertTrue(mScreen.tap("Later"));
        continueToMainScreen();

        launch(null);
        waitFor("Azimov 2.0 is here");
        assertTrue(mScreen.tap("Upgrade"));
        // Idling the main looper lets the tap's startActivity run, so the intent is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The Upgrade tap starts a chooser that wraps the store intent, so the inner intent is
        // read from EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent market = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The store link names this app's package.
        assertEquals("market://details?id=com.selbero.azimov", market.getDataString());
        // After sending the user to the store, the app closes.
        assertAppCloses();
    }

    @Test
    public void debugBuildOnlyTellsOfTheUpdateAndGoesOn() throws Exception {
        // A debuggable build only shows the update as a toast and goes on without asking.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        serve("_update");
        launch(null);
        String popup = "== toast: Azimov 2.0 is here - The new version adds the festival map.";
        StringBuilder seen = new StringBuilder();
        // Every screen text is appended while waiting, because the toast can appear and go before
        // the Play services dialog shows; checking only the final screen could miss it.
        assertTrue(mScreen.runUntil(() -> seen.append(mScreen.screen()).indexOf("Continue without") >= 0, 30000));
        assertTrue(seen.toString(), seen.indexOf(popup) >= 0);
    }

    @Test
    public void tooOldAppIsToldToUpgradeAndClosesWithoutAnEventDb() throws Exception {
        // This data marks the running version as no longer supported.
        serve("_old_app");
        launch(null);
        waitFor("App Update Available");
        // Later does not skip the update here: the unsupported message follows.
        assertTrue(mScreen.tap("Later"));
        waitFor("This version of the app is no longer supported. Please upgrade to the latest version.");
        assertTrue(mScreen.tap("OK"));
        // With no usable event DB, OK closes the app.
        assertAppCloses();
    }

    @Test
    public void oldAppAlertOkWithAValidEventDbGoesOnOnce() throws Exception {
        // The plain data gives a valid event DB before the error is raised by hand.
        serve("");
        launch(null);
        waitFor("Continue without");
        // The number of dialogs already up, so that exactly one more can be expected after OK.
        long shown = dialogsShowing();
        ((Loader) mScreen.activity()).onOldAppError();
        waitFor("This version of the app is no longer supported.");
        assertTrue(mScreen.tap("OK"));
        // After OK the Loader goes on and shows its next dialog.
        assertTrue(mScreen.runUntil(() -> dialogsShowing() > shown, 10000));
        // Waits 2 s more to catch a second dialog, as there would be if the Loader went on twice.
        mScreen.run(2000);
        assertEquals(shown + 1, dialogsShowing());
    }

    @Test
    public void comingBackAfterLeavingGoesOnWithoutStartingOverAndStillAsksToDownload() throws Exception {
        serve("");
        launch(null);
        waitFor("Continue without");
        Loader loader = (Loader) mScreen.activity();
        leaveAndComeBack(loader);
        // runUntil returning false means that no second dialog appeared within 5 s, so coming back
        // did not start the steps over.
        assertFalse(mScreen.runUntil(() -> dialogsShowing() > 1, 5000));

        // Called directly on the same Loader to show that it can still prompt for a download after
        // its state was saved.
        loader.promptDownloadDatabase("http://localhost:8080/db");
        waitFor("Schedule update");
    }

    @Test
    public void updateFoundOnMobileDataAsksFirstWhenTheEventSaysSo() throws Exception {
        // the first start downloads without asking (the resource); the event's settings ask first
        serve("_ask_off_wifi");
        launch(null);
        waitFor("Continue without");
        // meanwhile the event publishes a new schedule: the main screen finds it on mobile data
        serve("_staging");
        assertTrue(mScreen.tap("Continue without"));
        waitFor("Schedule update");
        assertTrue(mScreen.activity() instanceof DualPanelActivity);
        // The app does not see a Wi-Fi connection in this environment, so it asks before
        // downloading.
        assertTrue(shows("A new schedule is available. You are not on Wi-Fi; download it now?"));
        assertTrue(mScreen.tap("Later"));
        // Later dismisses the prompt and leaves the user on the main screen.
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() == null, 5000));
        assertTrue(mScreen.activity() instanceof DualPanelActivity);

        // Clears the time of the last check so that the resume below checks again.
        Database.clearDBTimeCheck();
        mScreen.pauseAndResume();
        waitFor("Schedule update");
        assertTrue(mScreen.tap("Download"));
        assertTrue(mScreen.runUntil(() -> shows("row 0: text: Explore (staging)"), 10000));
        // The version of the newly served data, which shows that the download replaced the event
        // DB.
        assertEquals(7, Database.getDatabaseVersion());
    }

    @Test
    public void changelistAddsTheNewRowsToTheEventDb() throws Exception {
        serve("");
        launch(null);
        continueToMainScreen();
        assertTrue(shows("row 0: text: Explore\n  row 1: text: Venues\n"));

        // versions 4 and 5 are out; the main screen checks again when the user comes back to it
        serve("_changelist");
        Database.clearDBTimeCheck();
        mScreen.pauseAndResume();

        // Reaching version 5 means both changelists were applied; the menu then shows the renamed
        // and added rows.
        assertTrue(mScreen.runUntil(() -> Database.getDatabaseVersion() == 5, 10000));
        assertTrue(mScreen.runUntil(() -> shows("row 0: text: Explore\n  row 1: text: All venues\n"
                + "  row 2: text: Food; drinks\n  row 3: text: Map\n"), 5000));
    }

    private boolean videoShows() {
        // The video is showing while the Loader's container holds a VideoPlayer_F.
        return mScreen.activity() instanceof Loader && loaderContent() instanceof VideoPlayer_F;
    }

    @Test
    public void startupVideoPlaysToItsEndThenTheLoaderGoesOnAndPlaysItOnce() throws Exception {
        serve("");
        launch(null);
        waitFor("Continue without");
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(this::videoShows, 10000));
        VideoView video = (VideoView) loaderContent().getView().findViewById(R.id.video_view);
        // The video comes from the app's raw resource, not from the backend.
        assertEquals("android.resource://com.selbero.azimov/" + R.raw.video, shadowOf(video).getVideoURIString());
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 15000));
        // This preference records that the video has played.
        assertTrue(Prefs.getInstance().get("com.selbero.azimov.Loader.PREF_VIDEO_PLAYED", false));

        launch(null);
        waitFor("Continue without");
        assertTrue(mScreen.tap("Continue without"));
        // Stops on either outcome; the assert below then fails if the video showed again rather
        // than the main screen.
        assertTrue(mScreen.runUntil(() -> videoShows() || mScreen.activity() instanceof DualPanelActivity, 15000));
        assertTrue(mScreen.activity() instanceof DualPanelActivity);
    }

    @Test
    public void interstitialShowsTheLocalPictureOpensItsLinkAndSkipsOncePerInterval() throws Exception {
        // This data turns on the interstitial step.
        serve("_interstitial");
        launch(null);
        continueUntil("button: Skip");
        Fragment interstitial = loaderContent();
        assertTrue(interstitial instanceof Interstitial_F);
        ImageView picture = (ImageView) interstitial.getView().findViewById(R.id.interstitial_image);
        // A drawable on the image view means the picture was found and loaded.
        assertNotNull(picture.getDrawable());

        // Tapping the picture opens its link in a VIEW intent.
        assertTrue(picture.performClick());
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://sponsor.example/festival", link.getDataString());

        // Skip goes on to the main screen at once.
        assertTrue(mScreen.tap("Skip"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 5000));

        // The second launch falls within the interval, so the interstitial is not shown again.
        launch(null);
        continueToMainScreen();
        assertFalse(mScreen.screen().contains("Skip"));
    }

    @Test
    public void interstitialGoesOnByItselfAfterItsDuration() throws Exception {
        serve("_interstitial");
        launch(null);
        continueUntil("button: Skip");
        // Wall clock time, since the step must wait its full duration before going on by itself.
        long shown = System.currentTimeMillis();
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
        // The interstitial must stay up at least 1500 ms before going on by itself.
        assertTrue(System.currentTimeMillis() - shown >= 1500);
    }

    @Test
    public void stagingLinkSwitchesToTheStagingBackend() throws Exception {
        serve("");
        // The staging backend runs on the next port, alongside the normal one.
        mStaging = LocalBackend.start(STAGING_PORT, data("_staging"));
        launch(null);
        continueToMainScreen();
        assertTrue(shows("row 0: text: Explore\n  row 1: text: Venues\n"));
        // A normal start leaves debug mode off.
        assertFalse(Model.DEBUG_MODE);

        // The staging deep link switches the API root to the staging backend and turns debug mode
        // on; the menu and DB version 7 come from the staging data.
        launch("azimov://debug/?staging=1");
        continueToMainScreen();
        assertTrue(mScreen.screen(), shows("row 0: text: Explore (staging)\n  row 1: text: New stages\n"));
        assertTrue(Model.DEBUG_MODE);
        assertEquals(7, Database.getDatabaseVersion());
    }
}
