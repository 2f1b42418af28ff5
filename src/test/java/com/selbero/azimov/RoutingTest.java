package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.FileCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.LocalBackend;

/**
 * Routing on the main screen: a menu row and a deep link open the screen of their route, and the
 * back key returns through the routes taken. An interstitial route shows its picture and goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private static final int BACKEND_PORT = 8080;
    private static final File VENUES = new File("src/test/resources/backend/venues.sql");
    private static final File INTERSTITIAL = new File("src/test/resources/backend/interstitial.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startBackend() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, VENUES);
    }

    @After
    public void stopBackend() {
        mScreen.stop();
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    /** Starts the app as Android does, with the intent's data as a deep link, up to the main screen. */
    private void startApp(Uri deepLink) {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN, deepLink));
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    @Test
    public void menuRowOpensItsScreenAndBackReturnsThroughTheRoutes() {
        startApp(null);
        assertTrue(mScreen.tap("Places"));
        assertTrue(mScreen.runUntil(() -> shows("Food and drinks"), 5000));
        assertTrue(shows("== DualPanelActivity: Places"));

        assertTrue(mScreen.tap("Stages"));
        assertTrue(mScreen.runUntil(() -> shows("Main Stage"), 5000));
        assertTrue(shows("== DualPanelActivity: Stages"));

        mScreen.back();
        assertTrue(mScreen.runUntil(() -> shows("Food and drinks") && !shows("Main Stage"), 5000));
        assertTrue(shows("== DualPanelActivity: Places"));

        // the menu row's screen is the first of its history: back leaves the app, once the
        // rating dialog it asks first is cancelled
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> shows("rate it"), 5000));
        assertTrue(mScreen.tap("Cancel"));
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() == null, 5000));
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> mScreen.activity() == null || mScreen.activity().isFinishing(), 5000));
    }

    @Test
    public void deepLinkGivenToTheLauncherOpensItsScreen() {
        startApp(Uri.parse("azimov://guide/venues?title=Tonight"));

        assertTrue(mScreen.runUntil(() -> shows("Food Court"), 10000));
        String screen = mScreen.screen();
        assertTrue(screen, screen.contains("== DualPanelActivity: Tonight"));
        assertEquals(screen, 1, screen.split("row \\d+: text: Main Stage", -1).length - 1);
        assertFalse(screen, screen.contains("Stages"));
    }

    @Test
    public void interstitialShowsTheThemePictureAndLeavesOnSkipOrAfterItsDuration() throws Exception {
        mBackend.stop();
        mBackend = LocalBackend.start(BACKEND_PORT, INTERSTITIAL);
        startApp(Uri.parse("azimov://guide/interstitial?image=ad_picture&hide_skip=1"));
        long shown = System.currentTimeMillis();
        ImageView picture = (ImageView) mScreen.activity().findViewById(R.id.iv_picture);
        assertTrue(mScreen.screen(), picture != null);
        // the theme's picture of that name, as the Loader fetched it before the main screen
        File served = FileCache.getInstance().getFileCached("http://localhost:8080/banners/ad_picture.png");
        assertEquals(BitmapFactory.decodeFile(served.getPath()).getPixel(0, 0),
                ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
        assertFalse(shows("Skip"));
        assertTrue(GoogleAnalytics.getInstance(null).getSentHits().stream()
                .anyMatch(hit -> "Impression".equals(hit.get("&ea")) && hit.get("&ec").endsWith("Advertising/Interstitials")));
        // no duration: it leaves by itself after 3 seconds (counted here from a little after it showed)
        assertTrue(mScreen.runUntil(() -> mScreen.activity().findViewById(R.id.iv_picture) == null, 5000));
        assertTrue(System.currentTimeMillis() - shown >= 2000);

        // the menu row's interstitial goes on to the venues of its url
        assertTrue(mScreen.tap("Sponsor"));
        assertTrue(mScreen.runUntil(() -> shows("button: Skip"), 5000));
        assertTrue(mScreen.tap("Skip"));
        assertTrue(mScreen.runUntil(() -> shows("Main Stage") && !shows("Skip"), 5000));
    }
}
