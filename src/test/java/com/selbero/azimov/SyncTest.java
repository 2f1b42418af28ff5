/*
 * Runs the app in Robolectric against a local backend seeded from sync.sql. It checks that
 * favourites and notes made on one install return on the next after the same login, that a login's
 * permissions change the Allowed table and show a hidden venue, and several user-database helpers.
 * newInstall runs before each test to reset the databases and starts the backend once; because the
 * backend keeps the synced data, the later tests depend on the earlier ones. startApp and login
 * drive the screens, and allSynced polls the unsynchronised rows of four favourite tables.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.LocalBackend;

/**
 * Favourites and notes follow the attendee from install to install through the backend's sync;
 * the access restrictions follow the permissions a login brings; the user database. Each test
 * method is a new install (a new app data dir); the backend, and what it keeps, stays for the
 * whole class, so the methods run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncTest {
    private static final int BACKEND_PORT = 8080;
    /**
     * Script the backend is seeded with on its first start only.
     */
    private static final File SYNC = new File("src/test/resources/backend/sync.sql");

    /** Kept between the installs: the attendee's favourites and notes live there */
    private static LocalBackend sBackend;

    /**
     * Built anew with each test instance, so no screen state carries over.
     */
    private final ScreenDriver mScreen = new ScreenDriver();

    /** A new install: no event DB open, no user DB (the statics outlive a test in Robolectric) */
    @Before
    public void newInstall() throws Exception {
        // The event database is closed before the user database is deleted; the backend start is
        // guarded so only the first test seeds it.
        Database.close();
        Settings.onDatabaseOpen();
        UserData.getInstance().deleteDB();
        if (sBackend == null) {
            sBackend = LocalBackend.start(BACKEND_PORT, SYNC);
        }
    }

    @After
    public void closeApp() {
        // Runs after each test with this test's driver, before the next newInstall.
        LoginTest.closeActivities(mScreen);
    }

    @AfterClass
    public static void stopBackend() {
        // Guarded because the backend exists only once newInstall has run.
        if (sBackend != null) {
            sBackend.stop();
        }
    }

    private boolean shows(String text) {
        // A substring match on the whole screen text.
        return mScreen.screen().contains(text);
    }

    /** From the start to the main screen, without a login */
    private void startApp() {
        // The login offer at startup is skipped; login() is called later from the menu, which lets
        // a_ mark favourites before logging in.
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity && mScreen.dialog() == null, 10000));
    }

    /** Logs in from the profile screen of the menu */
    private void login(String user, String pass) {
        assertTrue(mScreen.tap("My profile"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Log in"), 5000));
        assertTrue(mScreen.tap("Log in"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 5000));
        assertTrue(mScreen.type("username", user));
        assertTrue(mScreen.type("password", pass));
        assertTrue(mScreen.tap("Sign in"));
        // Waits only for the API's logged-in state, not for dialogs to close.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> AttendeeApi.getInstance().isLoggedIn(), 10000));
    }

    private static int count(Cursor cursor) {
        // Closes the cursor after counting, so allSynced can poll without leaving cursors open.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** @return true once nothing waits for the favourites and notes sync */
    private static boolean allSynced() {
        // Sums four tables; AttendeeFavorites is not counted, so attendee favourites never hold
        // this false.
        return count(EventFavorites.getUnSynchronised()) + count(VenueFavorites.getUnSynchronised())
                + count(IndexFavorites.getUnSynchronised()) + count(NoteFavorites.getUnSynchronised()) == 0;
    }

    @Test
    public void a_firstInstallSendsItsFavouritesAndNoteAtLogin() {
        startApp();
        // marked before the login
        EventFavorites.setFavorite(1, true);
        VenueFavorites.setFavorite(1, true);
        VenueFavorites.setFavorite(2, true);
        IndexFavorites.setFavorite(1, true);
        // b_ reads this note back with its text and its rating of 4.
        NoteFavorites.saveEditedNote("event", 1, "Bring earplugs", 4, 1);
        // Before the login the marked items are still pending.
        assertFalse(allSynced());

        login("ada", "analytical");
        // The login starts the sync; allSynced turns true once every pending row has been sent.
        assertTrue(mScreen.runUntil(SyncTest::allSynced, 10000));
        // Both the stored sync version and the last sync date are expected to be set after a
        // completed sync.
        assertNotNull(Prefs.getInstance().get(FavoriteSyncApi.PREF_FAVORITES_SYNC_VERSION, null));
        assertNotNull(FavoriteSyncApi.getInstance().getLastSyncDate());
    }

    @Test
    public void b_secondInstallGetsThemAtLoginAndRemovesOne() {
        startApp();
        login("ada", "analytical");
        // Polls two of the synced items, then checks the rest directly.
        assertTrue(mScreen.runUntil(() -> IndexFavorites.getFavoriteStatus(1) == 1
                && NoteFavorites.loadNote("event", 1) != null, 10000));
        assertEquals(1, EventFavorites.getFavoriteStatus(1));
        assertEquals(1, VenueFavorites.getFavoriteStatus(2));
        assertEquals("Bring earplugs", NoteFavorites.loadNote("event", 1).text);
        // The rating is compared as a float with zero tolerance.
        assertEquals(4f, NoteFavorites.loadNote("event", 1).rating, 0f);

        // the favourites list shows them
        assertTrue(mScreen.tap("My favourites"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Opening Concert") && shows("Harbour Hall"), 5000));

        // the hall is no longer a favourite here: the sync takes that to the backend
        VenueFavorites.setFavorite(2, false);
        // The sync is started by hand here; its callback adds one Boolean per run, so '[true]'
        // means a single run that reported success.
        List<Boolean> results = new ArrayList<>();
        FavoriteSyncApi.getInstance().syncFavorites(results::add);
        assertTrue(mScreen.runUntil(() -> !results.isEmpty(), 10000));
        assertEquals("[true]", results.toString());
        assertTrue(mScreen.runUntil(SyncTest::allSynced, 5000));
    }

    @Test
    public void c_thirdInstallNoLongerHasTheRemovedFavourite() {
        startApp();
        login("ada", "analytical");
        // Venue 1 remains and venue 2 is gone: b_'s removal reached the backend and this install
        // received it.
        assertTrue(mScreen.runUntil(() -> VenueFavorites.getFavoriteStatus(1) == 1, 10000));
        assertEquals(0, VenueFavorites.getFavoriteStatus(2));
        assertEquals(1, EventFavorites.getFavoriteStatus(1));
    }

    @Test
    public void d_permissionGrantedAtLoginUnhidesTheRestrictedVenue() {
        startApp();
        assertTrue(mScreen.tap("All venues"));
        assertTrue(mScreen.runUntil(() -> shows("Harbour Hall"), 5000));
        assertFalse(shows("VIP Lounge"));
        // Before login the row for id 2 holds 0, and the venue is not listed.
        assertEquals(0, allowed(2));

        login("ada", "analytical");
        // Expected to hold 1 as soon as login() returns, before the venue list is opened again.
        assertEquals(1, allowed(2));
        assertTrue(mScreen.tap("All venues"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("VIP Lounge"), 5000));
    }

    /** @return the Allowed table's value for the event, -1 without a row */
    private static int allowed(long eventSerial) {
        // -1 separates a missing row from a row holding 0.
        Cursor cursor = Database.getDB().query("SELECT allowed FROM Allowed WHERE id = '" + eventSerial + "'");
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void e_activeAttendeesNotInExcludesEachListedSerial() {
        // Serials 5, 6 and 7 are favourites and 8 is not; excluding '5,6' leaves '7', an empty
        // list leaves all three, and 8 is in neither result.
        AttendeeFavorites.setFavorite(5, true);
        AttendeeFavorites.setFavorite(6, true);
        AttendeeFavorites.setFavorite(7, true);
        AttendeeFavorites.setFavorite(8, false);
        assertEquals("7", AttendeeFavorites.getActiveAttendeesNotIn("5,6"));
        assertEquals("5,6,7", AttendeeFavorites.getActiveAttendeesNotIn(""));
    }

    @Test
    public void f_favouritesOfAnOlderUnencryptedDbMoveIntoTheUserDb() {
        // No app has been started in this test, so the context comes from Controller.
        Context context = Controller.getContext();
        File legacy = context.getDatabasePath("favorites.db");
        // an older app's favorites.db: today's tables and version, unencrypted
        SQLiteDatabase db = UserData.getInstance().getdb();
        // The favourite is written to the current user DB, whose contents are then exported into
        // the attached favorites.db, so the old file holds this row.
        EventFavorites.setFavorite(1, true);
        db.rawExecSQL("ATTACH DATABASE '" + legacy.getPath() + "' AS legacy KEY ''");
        db.rawExecSQL("SELECT sqlcipher_export('legacy')");
        // Stamps the old file's user_version; deleting the user DB afterwards leaves favorites.db
        // as the only copy of the row.
        db.rawExecSQL("PRAGMA legacy.user_version = 29");
        db.rawExecSQL("DETACH DATABASE legacy");
        UserData.getInstance().deleteDB();
        assertTrue(legacy.exists());

        startApp();
        // At startup the old favourites move into the user DB: the row is back, favorites.db is
        // deleted and user_data_crypt.db exists.
        assertEquals(1, EventFavorites.getFavoriteStatus(1));
        assertFalse(legacy.exists());
        assertTrue(context.getDatabasePath("user_data_crypt.db").exists());
    }

    @Test
    public void g_externalExportSendsTheUnexportedFavouritesOnce() throws Exception {
        EventFavorites.setFavorite(1, true);
        VenueFavorites.setFavorite(2, true);
        VenueFavorites.setFavorite(3, false);
        // The subclass reaches the external export helpers of FavoriteSyncApi.
        ExternalExport export = new ExternalExport();

        // Each type goes into its own named array: sessions holds event 1, places holds venue 2
        // (set) and venue 3 (value 0).
        JSONObject json = export.exportTo("sessions", "places").getJSON();
        assertEquals(1, json.getJSONArray("sessions").length());
        assertEquals(1, json.getJSONArray("sessions").getJSONObject(0).getLong("object_id"));
        JSONArray places = json.getJSONArray("places");
        assertEquals(2, places.length());
        assertEquals(0, places.getJSONObject(1).getInt("value"));
        // Timestamps are UTC, to the second, in ISO 8601 form.
        assertTrue(places.getJSONObject(0).getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));

        // once marked as exported, they are not sent again; a new change is
        VenueFavorites.setFavorite(4, true);
        // The first package was marked as exported, so only venue 4's new change is sent.
        json = export.exportTo("sessions", "places").getJSON();
        assertEquals(0, json.getJSONArray("sessions").length());
        assertEquals(1, json.getJSONArray("places").length());
    }

    /** A product's favourites sync that also exports to another service */
    private static class ExternalExport extends FavoriteSyncApi {
        /** @return the package of events and venues, marked as exported */
        SyncPackage exportTo(String eventsName, String venuesName) {
            // The builder maps each favourite type to the JSON array name given for it.
            SyncPackage syncPackage = externalSyncJson(new JSONBuilder()
                    .setNameForType(eventsName, FavoriteObjectType.event)
                    .setNameForType(venuesName, FavoriteObjectType.venue));
            // Marks the ids in this package as exported, so the next package leaves them out.
            syncPackage.markIdsSyncedExternal(FavoriteObjectType.event);
            syncPackage.markIdsSyncedExternal(FavoriteObjectType.venue);
            return syncPackage;
        }
    }
}
