/*
 * Walks through the start-up intro pages against a local backend seeded from intro.sql. It runs on
 * a simulated device that has Bluetooth LE hardware with Bluetooth off. startToIntro drives the
 * Loader past "Continue without" to the intro's first page. The tests then move through the
 * ViewPager by taps, back presses and a granted location permission. They check that the Loader
 * resumed under the intro does not start over, and that each exit leads to the main screen or
 * closes the app.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.pritelor.core.model.Product;
import com.selbero.azimov.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import backend.LocalBackend;

/**
 * The start-up intro pages between the Loader and the main screen. Data: a mandatory welcome page,
 * then a beacon opt-in page that can be skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private static final int BACKEND_PORT = 8080;
    private static final File INTRO = new File("src/test/resources/backend/intro.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startBackend() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, INTRO);
        // the device: Bluetooth LE hardware, Bluetooth off
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth starts off, so the beacon page's job of turning it on can be observed.
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    @After
    public void stop() {
        mScreen.stop();
        mBackend.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** From the launcher through the Play services dialog to the intro's first page; returns the Loader. */
    private Loader startToIntro() {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        // Kept before the driver moves on, because activity() later returns the intro activity
        // instead.
        Loader loader = (Loader) mScreen.activity();
        assertTrue(mScreen.runUntil(() -> mScreen.screen().contains("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof LoaderIntro_Activity
                && mScreen.screen().contains("Welcome to the Festival"), 10000));
        return loader;
    }

    private int page() {
        // The pager's current item is zero-based: 0 is the welcome page and 1 the beacon page.
        return ((ViewPager) mScreen.activity().findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void thePagesShowInOrderTheBeaconPageTurnsBeaconsOnThenTheMainScreenOpens() {
        startToIntro();
        assertEquals(0, page());
        assertTrue(mScreen.screen().contains("Your guide to the Old Port"));
        assertTrue(mScreen.tap("Get started"));
        assertTrue(mScreen.runUntil(() -> page() == 1, 3000));

        // the beacon page asks for the location first; the user allows it
        assertTrue(mScreen.tap("Turn on beacons"));
        // Robolectric records the permission request but does not answer it.
        ShadowActivity.PermissionsRequest asked = shadowOf(mScreen.activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test grants the permission and calls the callback itself with the recorded request
        // code, as the system would.
        mScreen.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // After the grant, Bluetooth is on and the beacon service is marked as enabled by the
        // user.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(Product.getInstance().getBeaconService().isUserEnabled());
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));

        // the pages shown are not shown again
        mScreen.stop();
        // The same start again must go straight from the prompt to the main screen, with no intro
        // pages.
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.runUntil(() -> mScreen.screen().contains("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    @Test
    public void theLoaderStoppedUnderTheIntroAndStartedAgainDoesNotBeginItsStepsOver() {
        Loader loader = startToIntro();
        // Runs the Loader's lifecycle by hand, as if it went to the background under the intro and
        // came back.
        loader.onPause();
        loader.onStop();
        loader.onStart();
        loader.onResume();
        // Passes only if no dialog appears within 5000 ms, which means the Loader's start steps
        // did not run again.
        assertFalse(mScreen.runUntil(() -> mScreen.dialog() != null, 5000));
        assertTrue(mScreen.tap("Get started"));
        assertTrue(mScreen.runUntil(() -> page() == 1, 3000));
        // Back on the beacon page, which is not mandatory, skips the rest of the intro.
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    @Test
    public void backOnTheMandatoryPageClosesTheAppOnTheOtherSkipsTheRest() {
        startToIntro();
        mScreen.back();
        // Back on the mandatory welcome page leaves no activity, meaning the app closed.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() == null, 5000));

        startToIntro();
        assertTrue(mScreen.tap("Get started"));
        assertTrue(mScreen.runUntil(() -> page() == 1, 3000));
        // the pager's view is made again (as on coming back to it): it shows the same page
        FragmentManager fm = ((FragmentActivity) mScreen.activity()).getSupportFragmentManager();
        Fragment pager = fm.findFragmentByTag("intro_pager");
        // commitNow makes the detach and then the attach take effect at once, so the pager
        // fragment's view is rebuilt before the wait.
        fm.beginTransaction().detach(pager).commitNow();
        fm.beginTransaction().attach(pager).commitNow();
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> page() == 1 && mScreen.screen().contains("Turn on beacons"), 3000));
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
        // Skipping the beacon page with back leaves the beacon service off.
        assertFalse(Product.getInstance().getBeaconService().isUserEnabled());
    }
}
