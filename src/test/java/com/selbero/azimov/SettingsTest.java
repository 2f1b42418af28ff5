package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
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
        LoginTest.closeActivities(mScreen);
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    private void startApp() {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity && mScreen.dialog() == null, 10000));
    }

    private void open(String route) {
        BusProvider.post(new ReplaceInfo(new Nav(route)));
        mScreen.run(500);
    }

    private static long hitsWith(String value) {
        return GoogleAnalytics.getInstance(null).getSentHits().stream()
                .filter((Map<String, String> hit) -> hit.containsValue(value)).count();
    }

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
    public void debugScreenSwitchesDateAndClearDbVersionChangeWhatTheAppUses() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        startApp();
        open("/debug");
        assertTrue(mScreen.screen(), shows("switch: Debug Mode [off]") && shows("Schedule DB Version: L 3"));

        mScreen.tap("Debug Mode");
        assertTrue(com.pritelor.core.model.Prefs.getInstance().getDebugMode());

        // the date picked is the date the app takes for today
        assertTrue(mScreen.tap("Not set"));
        mScreen.run(300);
        DatePickerDialog picker = (DatePickerDialog) mScreen.dialog();
        picker.updateDate(2027, Calendar.MARCH, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mScreen.run(300);
        Calendar today = Calendar.getInstance();
        today.setTime(com.selbero.azimov.util.DateUtil.currentDateTime());
        assertEquals(14, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(2027, today.get(Calendar.YEAR));
        assertFalse(mScreen.screen(), shows("button: Not set"));

        // the version cleared is the one the app then has (its next update check downloads all)
        assertTrue(mScreen.tap("Clear DB Version"));
        assertEquals(1, Database.getDatabaseVersion());
        open("/debug");
        assertTrue(mScreen.screen(), shows("Schedule DB Version: L 1"));
    }

    @Test
    public void releaseDebugScreenStaysHiddenWithoutThePassword() {
        startApp();
        open("/debug");
        firstField(mScreen.dialog().getWindow().getDecorView()).setText("guess");
        assertTrue(mScreen.tap("Go"));
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() == null, 5000));
        assertFalse(mScreen.screen(), shows("Debug Mode"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void ratingDialogOnLeavingOpensTheStoreOnceThenNeverAgain() {
        startApp();
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> shows("Please take a moment to rate it"), 5000));
        assertTrue(mScreen.tap("OK"));
        mScreen.run(300);
        Intent chooser = mScreen.nextOutsideIntent();
        Intent store = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=com.selbero.azimov", store.getDataString());
        assertEquals(1, hitsWith("Rate this App"));
        assertTrue(Prefs.getInstance().get("market_opened", false));

        // the store was opened: leaving now just leaves
        mScreen.back();
        assertTrue(mScreen.runUntil(() -> mScreen.activity() == null || mScreen.activity().isFinishing(), 5000));
    }
}
