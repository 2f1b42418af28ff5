/*
 * Runs as an unbound Android service that connects the Gimbal SDK's place and beacon callbacks to
 * the app's event bus. onCreate opens the database if needed, sets the API key, picks the sighting
 * throttle interval and shows a loading dialog. A Timer then hands off to start() on the UI
 * thread, which registers the listeners. Place visits post arrival and departure events and record
 * or clear entry times in the static timestamp map. Beacon sightings are checked against
 * BeaconService's known devices, throttled, and posted with a dwell time computed from that map.
 * onDestroy flags the instance so a pending start() only dismisses the dialog, and, if the API key
 * is set, unregisters the listeners.
 */
package com.selbero.azimov.beacons.gimbal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.pritelor.config.AUTH;
import com.pritelor.config.CONFIG;
import com.gimbal.android.Attributes;
import com.gimbal.android.Beacon;
import com.gimbal.android.BeaconEventListener;
import com.gimbal.android.BeaconManager;
import com.gimbal.android.BeaconSighting;
import com.gimbal.android.Gimbal;
import com.gimbal.android.Place;
import com.gimbal.android.PlaceEventListener;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;
import com.selbero.azimov.R;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.beacons.BeaconVisit;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GimbalBeaconsService extends Service {

    private static final String TAG = "GimbalBeaconsService";

    /**
     * Debug builds use this interval in place of the configured one, so sightings pass at most
     * once every 2 seconds.
     */
    private static final int DEBUG_SIGHTING_FREQUENCY_SEC = 2;

    /**
     * Interval in seconds; checkSightingFrequency multiplies it by 1000. These fields are static,
     * so they outlive a single service instance, and each onCreate and start() overwrites them.
     */
    private static long sSightingFrequency;
    /**
     * Timestamp in ms of the last sighting that passed the throttle. It is reset to 0 in onCreate,
     * so the first known-beacon sighting after creation passes the check.
     */
    private static long sLastProcessedSightingTime;
    private static PlaceEventListener sPlaceEventListener;
    private static BeaconEventListener sBeaconEventListener;
    private static BeaconManager sBeaconManager;

    /**
     * Keeps track of the last entry timestamp
     */
    private static Map<String, Long> sBeaconEntryTimestamps;

    /** Set in onDestroy, so that a start() still pending registers nothing */
    private boolean mDestroyed;

    public GimbalBeaconsService() {
        super();
        Log.dev(TAG, "new instance : " + this.toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // The service can start without the app's screens having opened the database; a failure
        // here is logged and creation goes on.
        if (!Database.isDBOpened()) {
            try {
                boolean success = Database.openAvailableDatabase(this);
                Log.infoWithHockeyApp(TAG, "Opening database from GimbalBeaconsService: " + success);
            } catch (final Exception e) {
                Log.e(TAG, "Error opening the database", e);
            }
        }

        // With no API key, onCreate stops before the throttle, map and listeners are set up, so
        // nothing is monitored.
        if (!setApiKey()) {
            return;
        }

        // Example: in a debug build the value is 2, so checkSightingFrequency requires sightings
        // to be at least 2000 ms apart.
        sSightingFrequency = Util.isDebugBuild() ? DEBUG_SIGHTING_FREQUENCY_SEC : CONFIG.beaconGimbalSightingFrequency();
        sLastProcessedSightingTime = 0;
        if (sBeaconEntryTimestamps == null) {
            sBeaconEntryTimestamps = new HashMap<>();
        }

        // This loading dialog cannot be cancelled. It stays up until start() registers the
        // listeners 500 ms later on the UI thread. With no screen in front there is none.
        String initializeText = getString(R.string.settings_beacons) + "...";
        final DialogFragment dialogFragment = DialogController.showLoadingDialog(initializeText, 0);
        if (dialogFragment != null) {
            dialogFragment.setCancelable(false);
        }
        Timer timer = new Timer();
        // A new one-shot Timer is created on each onCreate. Its thread only posts to the UI
        // thread, because start() is marked @MainThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        start(dialogFragment);
                    }
                });
            }
        }, 500);
    }

    @MainThread
    private void start(DialogFragment dialogFragment) {
        if (mDestroyed) {
            // stopped before the listeners were registered: only the dialog goes
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }
            return;
        }
        // Arrival records its time in the map under the visit's identifier. A later sighting whose
        // beacon name equals that identifier then measures dwell from the arrival rather than from
        // its own first sighting.
        sPlaceEventListener = new PlaceEventListener() {
            @Override
            public void onVisitStart(Visit visit) {
                super.onVisitStart(visit);
                Log.d(TAG, "onVisitStart: " + visit);
                Place place = visit.getPlace();
                BeaconVisit beaconVisit = new BeaconVisit(place.getName(), null, null, visit.getArrivalTimeInMillis(), getAttributes(place));
                BusProvider.post(new BeaconService.OnArrival(beaconVisit));
                sBeaconEntryTimestamps.put(beaconVisit.getIdentifier(), beaconVisit.getTimeInMilli());
            }

            @Override
            public void onVisitEnd(Visit visit) {
                super.onVisitEnd(visit);
                Log.d(TAG, "onVisitEnd: " + visit);
                Place place = visit.getPlace();
                BeaconVisit beaconVisit = new BeaconVisit(place.getName(), null, null, visit.getDepartureTimeInMillis(), getAttributes(place));
                BusProvider.post(new BeaconService.OnDeparture(beaconVisit));
                // Removing the entry means the next sighting under this identifier starts a new
                // dwell period from its own time.
                sBeaconEntryTimestamps.remove(beaconVisit.getIdentifier());
            }
        };

        PlaceManager placeManager = PlaceManager.getInstance();
        // The listener is attached before monitoring starts.
        placeManager.addListener(sPlaceEventListener);
        placeManager.startMonitoring();

        sBeaconEventListener = new BeaconEventListener() {
            @Override
            public void onBeaconSighting(BeaconSighting beaconSighting) {
                super.onBeaconSighting(beaconSighting);
                checkSightingFrequency(beaconSighting);
            }
        };
        // The manager is kept in a static field so onDestroy can remove the same listener and stop
        // this same instance.
        sBeaconManager = new BeaconManager();
        sBeaconManager.addListener(sBeaconEventListener);
        sBeaconManager.startListening();

        // Any exception from dismissing is printed and ignored, including when no dialog was
        // shown. The listeners registered above stay in place either way.
        try {
            dialogFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the Gimbal API key; also checks if API key is set
     *
     * @return true if the API key is set
     */
    private boolean setApiKey() {
        // Returns false for a null or empty key. Both onCreate and onDestroy depend on this check.
        String apiKey = AUTH.gimbalApiKey();
        if (TextUtils.isEmpty(apiKey)) {
            Log.e(TAG, "AUTH_gimbal_api_key is not set");
            return false;
        }
        Gimbal.setApiKey(getApplication(), apiKey);
        return true;
    }

    /**
     * Returns the attributes associated to the provided place
     *
     * @param place to get the attributes from
     * @return the attributes as a map, empty if there are none
     */
    private Map<String, String> getAttributes(Place place) {
        // A new map is built on each call. A null place or null attributes give an empty map,
        // never null.
        Map<String, String> attributesMap = new HashMap<>();
        if (place != null) {
            Attributes attributes = place.getAttributes();
            if (attributes != null) {
                for (String key : attributes.getAllKeys()) {
                    String value = attributes.getValue(key);
                    attributesMap.put(key, value);
                }
            }
        }
        return attributesMap;
    }

    /**
     * Checks if we got a new sighting. if so, processes it.
     *
     * @param sighting
     */
    private void checkSightingFrequency(BeaconSighting sighting) {
        // check that the beacon detected is present in our Database
        Beacon beacon = sighting.getBeacon();
        boolean beaconIsValid = false;
        if (beacon != null) {
            // Keeps only digits and dots before the lookup, e.g. a name "Beacon-12.3" becomes
            // "12.3". Beacons missing from sMapBeaconDevices are dropped and do not move the
            // throttle timestamp.
            String identifier = beacon.getName().replaceAll("[^\\d.]", "");
            Log.d(TAG, "Found beacon " + identifier);
            if (BeaconService.sMapBeaconDevices.get(identifier) != null) {
                beaconIsValid = true;
            }
        }

        // The throttle is global across all beacons, not per beacon. Example: with a 2 s interval
        // and the last pass at 10000 ms, a sighting at 11500 is dropped and one at 12000 is
        // processed.
        if (beaconIsValid && sighting.getTimeInMillis() - sLastProcessedSightingTime >= sSightingFrequency * 1000) {
            sLastProcessedSightingTime = sighting.getTimeInMillis();
            processSighting(sighting);
        }
    }

    /**
     * Processes the sighting
     * - send event OnReceivedSighting
     *
     * @param sighting
     */
    private void processSighting(BeaconSighting sighting) {
        // The map key here is the raw name, not the digits-only identifier used for the device
        // lookup.
        String serialId = sighting.getBeacon().getName();
        // The first processed sighting of a name records its own time, so its dwell is 0. Example:
        // entry at 5000 ms and a later sighting at 65000 ms gives a dwell of 60000 ms.
        if (!sBeaconEntryTimestamps.containsKey(serialId)) {
            sBeaconEntryTimestamps.put(serialId, sighting.getTimeInMillis());
        }
        long dwellTimeInMilli = 0;
        Long timeOfEntry = sBeaconEntryTimestamps.get(serialId);
        if (timeOfEntry != null) {
            dwellTimeInMilli = sighting.getTimeInMillis() - timeOfEntry;
        }
        // Sighting visits carry dwell and RSSI but no place attributes.
        BeaconVisit beaconVisit = new BeaconVisit(serialId, dwellTimeInMilli, sighting.getRSSI(), sighting.getTimeInMillis(), null);
        Log.dev(TAG, "processSighting: " + beaconVisit);
        BusProvider.post(new BeaconService.OnReceivedSighting(beaconVisit));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it only runs when started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // The flag is set first, so a start() still queued on the UI thread sees it and registers
        // nothing.
        mDestroyed = true;

        // With no key, onCreate returned before scheduling start(), so there is nothing to
        // unregister.
        if (!setApiKey()) {
            return;
        }

        PlaceManager.getInstance().removeListener(sPlaceEventListener);
        PlaceManager.getInstance().stopMonitoring();

        // The manager is null when start() never ran.
        if (sBeaconManager != null) {
            sBeaconManager.removeListener(sBeaconEventListener);
            sBeaconManager.stopListening();
        }
    }

    /**
     * @return true if Gimbal beacons should be loaded
     */
    public static boolean isEnabled() {
        // Reads only the config flag; it does not check that an API key is present.
        return CONFIG.beaconGimbalAllEnable();
    }
}
