/*
 * Runs the app's beacon features under Robolectric against a backend loaded from beacons.sql.
 * startApp taps from the launcher to the main screen; startOptedIn turns the opt-in on first,
 * waits for the app to ask for a service, and runStartedServices creates each asked-for
 * BeaconService or GimbalBeaconsService by hand, keeping its controller in mServices for @After to
 * destroy. Visits and sightings are then fed through Gimbal's PlaceManager and BeaconManager, and
 * results are read from the screen dump, the shadow NotificationManager, the FootFallTracking
 * table, the push tags and ReplaceInfo events on the Otto bus.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.gimbal.android.Attributes;
import com.gimbal.android.Beacon;
import com.gimbal.android.BeaconManager;
import com.gimbal.android.BeaconSighting;
import com.gimbal.android.Place;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;
import com.pritelor.core.model.Product;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.beacons.gimbal.GimbalBeaconsService;
import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.LocalBackend;

/**
 * Beacons: the opt-in, the service started with the app, Gimbal visits and sightings (fed to the
 * Gimbal stand-in) turned into alerts, notifications, footfall rows and push tags, and the debug
 * screen. Data: beacon 100 (welcome on arrival, once an hour; goodbye on departure) and beacon 200
 * (a message after 5 s, with footfall tracking).
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {
    private static final int BACKEND_PORT = 8080;
    private static final File BEACONS = new File("src/test/resources/backend/beacons.sql");
    /**
     * Text of beacon 100's arrival alert, awaited both on screen and in the notification.
     */
    private static final String WELCOME = "Welcome to Main Stage";
    /**
     * Place of every fed visit: named after beacon 100, with a geofence attribute stage_area that
     * the tag test expects in the push tags.
     */
    private static final Place STAGE = new Place("Beacon 100", new Attributes(Collections.singletonMap("geofence", "stage_area")));

    private final ScreenDriver mScreen = new ScreenDriver();
    /**
     * Controllers of the services this test created, destroyed in stop so none carries into the
     * next test.
     */
    private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();
    private LocalBackend mBackend;

    @Before
    public void startBackend() throws Exception {
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, BEACONS);
        // the device: Bluetooth LE hardware, Bluetooth off
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth starts off, so the opt-in test can see enable turn it on.
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    @After
    public void stop() {
        // Services are destroyed before the screen and the backend are stopped.
        for (ServiceController<? extends Service> service : mServices) {
            service.destroy();
        }
        mScreen.stop();
        mBackend.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    /** From the launcher to the main screen. */
    private void startApp() {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
    }

    /** The host's part: creates the services the app started, as Android does. */
    private void runStartedServices() {
        Intent intent;
        // getNextStartedService takes intents off Robolectric's queue one at a time; the loop
        // drains it, so each asked-for service is created once.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Services are told apart by class name; any other intent in the queue is dropped
            // without a service.
            String name = intent.getComponent().getClassName();
            if (name.equals(BeaconService.class.getName())) {
                // create then startCommand with flags 0 and start id 1, as for a service's first
                // start.
                mServices.add(Robolectric.buildService(BeaconService.class, intent).create().startCommand(0, 1));
            } else if (name.equals(GimbalBeaconsService.class.getName())) {
                mServices.add(Robolectric.buildService(GimbalBeaconsService.class, intent).create().startCommand(0, 1));
            }
        }
        // the Gimbal service starts listening half a second after its creation
        mScreen.run(1000);
    }

    /** Opted in before the start: the app starts the beacon service with the Gimbal provider. */
    private void startOptedIn() {
        // Enabled before the launcher starts, so the app finds the opt-in already on.
        Product.getInstance().getBeaconService().enable();
        startApp();
        // peek leaves the intent queued for runStartedServices to take.
        assertTrue(mScreen.runUntil(() -> shadowOf(app()).peekNextStartedService() != null, 5000));
        runStartedServices();
    }

    private static Visit visit(long arrival, long departure) {
        // Tests pass 0 as the departure of a visit still going on.
        return new Visit(STAGE, arrival, departure);
    }

    private static int footfallRows() {
        // Only the row count is used here; the columns match the query the dwelling test reads row
        // by row.
        Cursor c = UserData.getInstance().getdb().rawQuery("SELECT lat, lng, level, rssi, beacon_major FROM FootFallTracking", null);
        int rows = c.getCount();
        c.close();
        return rows;
    }

    @Test
    public void optingInTurnsBluetoothOnAndStartsTheServiceOptingOutStopsIt() {
        startApp();
        BeaconService beacons = Product.getInstance().getBeaconService();
        // The feature is on for the event, but the user has not opted in yet.
        assertTrue(beacons.isFeatureEnabled());
        assertFalse(beacons.isUserEnabled());

        beacons.enable();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(beacons.isUserEnabled());
        // getNextStartedService takes the intent; the stop check reads the separate
        // stopped-service queue.
        assertEquals(BeaconService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        beacons.disable();
        assertFalse(beacons.isUserEnabled());
        assertEquals(BeaconService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theServiceStartsWithTheAppAndLoadsTheBeaconsOfTheEventDb() {
        startOptedIn();
        // Two devices keyed by major, "100" and "200": beacon 100 holds two actions, arrival and
        // departure, and beacon 200 one.
        assertEquals(2, BeaconService.sMapBeaconDevices.size());
        assertEquals(2, BeaconService.sMapBeaconDevices.get("100").getBeaconActions().size());
        assertEquals(1, BeaconService.sMapBeaconDevices.get("200").getBeaconActions().size());
    }

    @Test
    public void anArrivalShowsItsAlertOnceAndTheDepartureItsOwnWhoseLinkOpens() {
        startOptedIn();
        // One base time for every visit, so the second arrival is 2 s after the first, well inside
        // the hour in which the welcome is not repeated.
        long now = System.currentTimeMillis();

        PlaceManager.getInstance().feedVisitStart(visit(now, 0));
        assertTrue(mScreen.runUntil(() -> shows(WELCOME), 3000));

        // Departure one second after the arrival.
        PlaceManager.getInstance().feedVisitEnd(visit(now, now + 1000));
        assertTrue(mScreen.runUntil(() -> shows("Thanks for visiting"), 3000));

        // back again within the hour: the welcome is not shown again
        PlaceManager.getInstance().feedVisitStart(visit(now + 2000, 0));
        // Half a second is run, then the welcome's absence is checked.
        mScreen.run(500);
        assertFalse(shows(WELCOME));

        // OK opens the alert's link, marked with its beacon and action for the click-through count
        List<Nav> opened = new ArrayList<>();
        // An Otto subscriber for the ReplaceInfo the OK tap posts, registered only around the tap.
        Object listener = new Object() {
            @Subscribe
            public void onReplaceInfo(ReplaceInfo info) {
                opened.add(info.getNav());
            }
        };
        BusProvider.register(listener);
        assertTrue(mScreen.tap("OK"));
        mScreen.run(300);
        BusProvider.unregister(listener);
        // The alert on top is the departure's, action 11, since the second welcome was held back;
        // its link is /venues with the beacon's major and the action id appended.
        assertEquals("/venues?beacon_major=100&beacon_action_id=11", opened.get(0).toString());
    }

    @Test
    public void withTheAppClosedTheAlertIsANotificationThatOpensItsLink() {
        startOptedIn();
        // No activity is left, while the services keep running.
        mScreen.stop();

        PlaceManager.getInstance().feedVisitStart(visit(System.currentTimeMillis(), 0));
        mScreen.run(300);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals(WELCOME, shadowOf(notifications.get(0)).getContentText());

        // getSavedIntent gives the intent inside the PendingIntent: a Loader launch carrying the
        // link as the NAVIGATION extra.
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(Loader.class.getName(), tap.getComponent().getClassName());
        Uri link = tap.getParcelableExtra(Constants.NAVIGATION);
        // Action 10, the arrival's, links to venue 1's details with the same beacon marks
        // appended.
        assertEquals("/details?type=venue&serial=1&beacon_major=100&beacon_action_id=10", link.toString());
    }

    @Test
    public void dwellingAtABeaconStoresFootfallAndShowsItsMessageAfterTheDwellTime() {
        startOptedIn();
        long now = System.currentTimeMillis();

        // First sighting of beacon 200 with RSSI -60: one footfall row is written and the dwell
        // starts, but no message shows yet.
        BeaconManager.feedSighting(new BeaconSighting(new Beacon("Beacon 200"), -60, now));
        mScreen.run(300);
        assertEquals(1, footfallRows());
        assertFalse(shows("You are near the bar"));

        // A second sighting 11 s later is past the 5 s dwell time, so the message shows; it
        // carries no RSSI.
        BeaconManager.feedSighting(new BeaconSighting(new Beacon("Beacon 200"), null, now + 11000));
        assertTrue(mScreen.runUntil(() -> shows("You are near the bar"), 3000));
        Cursor c = UserData.getInstance().getdb().rawQuery("SELECT lat, lng, level, rssi, beacon_major FROM FootFallTracking", null);
        assertTrue(c.moveToFirst());
        // The first row holds position 45.5076, -73.5541, level 2, the first sighting's RSSI -60
        // and the beacon's name as major.
        assertEquals("45.5076 -73.5541 2 -60 Beacon 200", c.getDouble(0) + " " + c.getDouble(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getString(4));
        c.close();
    }

    @Test
    public void aFootfallActionWhoseLinkHasNoLevelStillStoresTheFootfall() throws Exception {
        // A temporary copy of beacons.sql with two UPDATE lines appended, served by a restarted
        // backend.
        File data = File.createTempFile("beacons", ".sql");
        data.deleteOnExit();
        Files.write(data.toPath(), (new String(Files.readAllBytes(BEACONS.toPath()))
                + "UPDATE beacon_action SET deep_link_url = '/venues' WHERE serial = 12;\n"
                + "UPDATE beacon_device SET major = '300' WHERE serial = 2;\n").getBytes());
        // Stopped before the new start, since both use the same port.
        mBackend.stop();
        mBackend = LocalBackend.start(BACKEND_PORT, data);
        startOptedIn();

        // beacon 300, a weak signal and the row taken away: the other tests' beacon and footfall stay as they were
        BeaconManager.feedSighting(new BeaconSighting(new Beacon("Beacon 300"), -90, System.currentTimeMillis()));
        mScreen.run(300);
        // One row is stored although the action's link /venues carries no level.
        assertEquals(1, footfallRows());
        // UserData's database outlives the test, hence the delete.
        UserData.getInstance().getdb().delete("FootFallTracking", null, null);
    }

    @Test
    public void theServicesStartedWithNoScreenInFrontStillAlert() {
        Product.getInstance().getBeaconService().enable();
        startApp();
        assertTrue(mScreen.runUntil(() -> shadowOf(app()).peekNextStartedService() != null, 5000));
        // The screen stops before the services are created, so they start with no activity in
        // front.
        mScreen.stop();
        runStartedServices();

        PlaceManager.getInstance().feedVisitStart(visit(System.currentTimeMillis(), 0));
        mScreen.run(300);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With no screen, the arrival alert arrives as a single notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void thePlaceGeofenceTagIsAddedOnArrivalAndRemovedOnDeparture() {
        startOptedIn();
        PushServiceAdapter push = PushServiceAdapter.getInstance();
        long now = System.currentTimeMillis();

        PlaceManager.getInstance().feedVisitStart(visit(now, 0));
        // The tag comes from the place's geofence attribute.
        assertTrue(mScreen.runUntil(() -> push.getTags().contains("stage_area"), 3000));
        PlaceManager.getInstance().feedVisitEnd(visit(now, now + 1000));
        assertTrue(mScreen.runUntil(() -> !push.getTags().contains("stage_area"), 3000));
    }

    @Test
    public void theDebugScreenFakeTriggerActsAsABeaconAndAnUnknownBeaconDoesNothing() {
        startOptedIn();
        // Opens the debug screen through its in-app link.
        ReplaceInfoUtil.post(new Nav("/beacon_debug"));
        assertTrue(mScreen.runUntil(() -> shows("Fake beacon trigger"), 3000));

        // Beacon 999 is in none of the data: its trigger must show the visit but no alert.
        BeaconManager.feedSighting(new BeaconSighting(new Beacon("Beacon 999"), -50, System.currentTimeMillis()));
        assertTrue(mScreen.type("tv_beacon_major_id", "999"));
        assertTrue(mScreen.tap("Trigger"));
        mScreen.run(300);
        // The debug screen prints the visit it built for major 999.
        assertTrue(shows("OnArrival:BeaconVisit{mIdentifier='999'"));
        assertFalse(shows("Welcome"));

        // Major 100 triggers beacon 100's arrival action, whose welcome is then awaited.
        assertTrue(mScreen.type("tv_beacon_major_id", "100"));
        assertTrue(mScreen.tap("Trigger"));
        assertTrue(mScreen.runUntil(() -> shows(WELCOME), 3000));
        mScreen.back();
        // Back returns to the debug screen, which then lists action 10 among the triggered ones.
        assertTrue(mScreen.runUntil(() -> shows("Triggered action ids"), 3000));
        assertTrue(mScreen.screen(), shows("Triggered action ids\n") && shows("text: 10\n"));
    }
}
