/*
 * Checks the banner rotation of the list screens against a backend loaded from ads.sql. @Before
 * closes the event database, starts the backend and taps from the launcher to the dual-panel main
 * screen; each test then opens a list page. shownBanner finds the page's ImageSwitcher through a
 * depth-first search of the window, then identifies the shown banner by matching the top-left
 * pixel of its current picture against each banner file the app cached in FileCache. Time passes
 * only on the driver's clock, through run and runUntil.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.FileCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import backend.LocalBackend;

/**
 * The banner ads of the list screens: a page's banners rotate in their links' order (every second
 * and a half in ads.sql), a tap opens the shown banner's link; a page with one banner shows it and
 * stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Port of the local backend; the banner and link URLs below carry the same number.
     */
    private static final int BACKEND_PORT = 8080;
    private static final File ADS = new File("src/test/resources/backend/ads.sql");
    /** The banners' links, and their pictures as ads.sql gives them */
    private static final String PASS = "http://localhost:8080/tickets";
    private static final String FOOD = "http://localhost:8080/food";
    private static final String CRUISE = "http://localhost:8080/cruise";
    /**
     * Each row pairs a banner picture's URL with the link it opens; shownBanner checks the rows in
     * this order and returns the first match.
     */
    private static final String[][] BANNERS = {
            {"http://localhost:8080/banners/pass.png", PASS},
            {"http://localhost:8080/banners/food.png", FOOD},
            {"http://localhost:8080/banners/cruise.png", CRUISE}};

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startApp() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, ADS);
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.runUntil(() -> mScreen.screen().contains("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    @After
    public void stopBackend() {
        mScreen.stop();
        mBackend.stop();
    }

    /** The link of the banner the picture shows, or null */
    private String shownBanner() {
        ImageSwitcher banner = banner();
        // Null when there is no banner, no current view, or a picture that is not a bitmap; any of
        // these make shownBanner return null.
        Drawable shown = banner == null || banner.getCurrentView() == null ? null
                : ((ImageView) banner.getCurrentView()).getDrawable();
        if (!(shown instanceof BitmapDrawable)) {
            return null;
        }
        // Only pixel (0,0) is compared, so the banners must differ in their top-left pixel; two
        // equal corners would both report the earlier row.
        int pixel = ((BitmapDrawable) shown).getBitmap().getPixel(0, 0);
        for (String[] ad : BANNERS) {
            // Null when the app has not cached that picture yet, which skips the row.
            File picture = FileCache.getInstance().getFileCached(ad[0]);
            if (picture != null && BitmapFactory.decodeFile(picture.getPath()).getPixel(0, 0) == pixel) {
                return ad[1];
            }
        }
        return null;
    }

    private ImageSwitcher banner() {
        // Starts from the decor view so the banner is found in whichever fragment holds it.
        return find(mScreen.activity().getWindow().getDecorView());
    }

    /**
     * Depth-first, children in index order; the first ImageSwitcher met is returned, null when the
     * tree has none.
     */
    private static ImageSwitcher find(View view) {
        if (view instanceof ImageSwitcher) {
            return (ImageSwitcher) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageSwitcher found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void twoBannersRotateInTheirLinksOrderAndATapOpensTheShownOnesLink() {
        // All venues is the page with two banners; the first wait's 10 s leaves room for the
        // pictures to download.
        assertTrue(mScreen.tap("All venues"));
        // FOOD, then PASS, then FOOD again shows the two banners alternate; each 8 s limit spans
        // several 1.5 s periods, so the order is checked and not the timing.
        assertTrue(mScreen.runUntil(() -> FOOD.equals(shownBanner()), 10000));
        assertTrue(mScreen.runUntil(() -> PASS.equals(shownBanner()), 8000));
        assertTrue(mScreen.runUntil(() -> FOOD.equals(shownBanner()), 8000));
        assertNotNull("slides in", banner().getInAnimation());

        // right after a switch, the shown banner stays for the next second
        assertTrue(banner().performClick());
        // 200 ms is well short of the 1.5 s period, so the click is handled while FOOD is still
        // shown.
        mScreen.run(200);
        // nextOutsideIntent gives the intent the app sent outside itself, here the banner's link.
        Intent link = mScreen.nextOutsideIntent();
        assertNotNull(link);
        assertEquals(FOOD, link.getDataString());
    }

    @Test
    public void oneBannerShowsWithoutRotating() {
        // Threads alive before the page opens, so a timer thread it starts can be told apart
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertTrue(mScreen.tap("Places"));
        assertTrue(mScreen.runUntil(() -> CRUISE.equals(shownBanner()), 10000));
        int shownChild = banner().getDisplayedChild();
        // 3.5 s covers two 1.5 s periods, in which a rotating banner would have switched at least
        // once.
        mScreen.run(3500);
        assertEquals(shownChild, banner().getDisplayedChild());
        assertEquals(CRUISE, shownBanner());
        // No in-animation is set when there is nothing to rotate to.
        assertNull(banner().getInAnimation());
        // the timer's thread has ended
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !before.contains(t)
                && Arrays.toString(t.getStackTrace()).contains("DelayedWorkQueue")));
    }
}
