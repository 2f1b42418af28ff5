package com.selbero.azimov.beacons;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.pritelor.core.model.Product;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.beacons.BeaconAction.ActionWhen;
import com.selbero.azimov.beacons.gimbal.GimbalBeaconsService;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FootFallTracking;
import com.selbero.azimov.pojo.BeaconMessageParser;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.AlertInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Umbel;
import com.selbero.azimov.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class BeaconService extends Service {

    /*
    Properties
     */
    private static final String TAG = "BeaconService";

    /*
    Statics
     */
    public static Map<String, BeaconDevice> sMapBeaconDevices = new HashMap<>();

    /**
     * Maps in-range action to its beacon major. Because it is a ConcurrentHashMap it can be
     * iterated while being changed, and a null from get always means the key is absent.
     */
    private static Map<BeaconAction, String> sInRangeBeaconActions = new ConcurrentHashMap<BeaconAction, String>();

    /**
     * Null until onCreate runs, as is sTriggerTimes. The getters return the live collection, not a
     * copy.
     */
    private static Map<String, Long> sTriggeredActionIds;

    private static List<Date> sTriggerTimes;

    static long sAllowedTriggersPeriodSec;
    static long sAllowedTriggersCount;
    static long sFootfallIntervalSec;
    
    /**
     * Shared between real footfall tracking and the fake visit helpers.
     */
    static long sLastFootfallTrackedTimestamp = 0;
    static int sLastFootfallRssi = 0;
    
    private static String sGeoFenceAttribute;

    // Prefs
    private static final String PREF_KEY_TRIGGERED_ACTIONS_IDS = "com.selbero.azimov.beacons.PREF_KEY_TRIGGERED_ACTIONS_IDS";
    private static final String PREF_KEY_TRIGGER_TIMESTAMPS = "com.selbero.azimov.beacons.PREF_KEY_TRIGGER_TIMESTAMPS";
    private static final String PREF_KEY_ENABLED = "com.selbero.azimov.beacons.PREF_KEY_ENABLED";

    /*
    Bus Events
     */

    public static class OnNewFootfallTracking {
        public FootFallTracking footFallTracking;

        public OnNewFootfallTracking(FootFallTracking footFallTracking) {
            this.footFallTracking = footFallTracking;
        }
    }

    public static class OnInRangeBeaconActionsChanged {
    }

    public static class OnNewTriggerTime {
    }

    public static class OnNewActionTriggered {
    }

    /**
     * Posted when arriving at a beacon's region
     */
    public static class OnArrival {
        public BeaconVisit visit;

        public OnArrival(BeaconVisit visit) {
            this.visit = visit;
        }
    }

    /**
     * Posted when leaving a beacon's region
     */
    public static class OnDeparture {
        public BeaconVisit visit;

        public OnDeparture(BeaconVisit visit) {
            this.visit = visit;
        }
    }

    /**
     * Posted when a beacon is sighted while in its region
     */
    public static class OnReceivedSighting {
        public BeaconVisit visit;

        public OnReceivedSighting(BeaconVisit visit) {
            this.visit = visit;
        }
    }

    /*
    Receivers and Methods
     */

    @Subscribe
    public void onPostDatabaseOpen(Model.OnNewDatabaseOpen event) {
        loadBeaconsFromDB(); // load the beacons and their beacon actions
        loadSettings();
    }

    @Subscribe
    public void onArrival(OnArrival event) {
        Log.d(TAG, "onArrival " + event.visit);
        checkGeoFence(event.visit, ActionWhen.ON_ARRIVAL);
        checkVisitWhen(event.visit, ActionWhen.ON_ARRIVAL);
    }

    /**
     * Fake arrival at a beacon's region
     */
    public static void fakeBeaconArrival(String major, long dwellTime, long timestamp) {
        // Each fake visit takes the current counter as its RSSI and then bumps the counter by one.
        BeaconVisit fakeData = new BeaconVisit(major, dwellTime, sLastFootfallRssi++, timestamp, null);
        BusProvider.post(new OnArrival(fakeData));
    }

    /**
     * Send sighting of a beacon region
     */
    public static void fakeBeaconDwell(String major, long dwellTime, long timestamp) {
        BeaconVisit fakeData = new BeaconVisit(major, dwellTime, sLastFootfallRssi++, timestamp, null);
        BusProvider.post(new OnReceivedSighting(fakeData));
    }

    @Subscribe
    public void onDeparture(OnDeparture event) {
        Log.d(TAG, "onDeparture " + event.visit);
        checkGeoFence(event.visit, ActionWhen.ON_DEPARTURE);
        checkVisitWhen(event.visit, ActionWhen.ON_DEPARTURE);
    }

    @Subscribe
    public void onReceivedSighting(OnReceivedSighting event) {
        checkVisitWhen(event.visit, ActionWhen.ON_DWELL_TIME);
    }

    @Subscribe
    public void onDeadEvent(DeadEvent event) {
        // Otto posts a DeadEvent when no subscriber took the event. Only alerts flagged for
        // background get a system notification.
        if (event.event instanceof AlertInfo) {
            final Nav nav = ((AlertInfo) event.event).getNav();
            if (nav.isAlertBackgroundEnabled()) {
                // nobody handled the alert, show it as a system notification
                showSystemNotification(nav);
            }
        }
    }

    /*
    Debug events
     */
    public static class OnDebugClearTriggeredActionIds {
    }

    @Subscribe
    public void onDebugClearTriggeredActionIds(OnDebugClearTriggeredActionIds event) {
        clearTriggeredActions();
    }

    public static class OnDebugClearTriggerTimes {
    }

    @Subscribe
    public void onDebugClearTriggerTimes(OnDebugClearTriggerTimes event) {
        clearTriggerTimes();
    }

    /**
     * Turns Bluetooth on if needed, then enables and starts the service
     */
    public static void enable() {
        Log.d(TAG, "enable");
        // Check if Bluetooth is enabled and try to turn it on
        if (!Util.isBluetoothEnabled()) {
            Log.d(TAG, "Turning Bluetooth ON");
            // The opt-in is stored only after Bluetooth actually turns on. If it fails, nothing is
            // saved.
            Util.flipBluetoothState(new OnFinishListener() {
                @Override
                public void onFinish(Boolean result) {
                    if (result) {
                        Log.d(TAG, "Bluetooth is ON");
                        doEnable();
                    } else {
                        Log.e(TAG, "Couldn't turn Bluetooth ON");
                    }
                }
            });
        } else {
            doEnable();
        }
    }

    /**
     * Stores the user's opt-in and starts the service
     */
    protected static void doEnable() {
        Log.d(TAG, "doEnable");
        PrefsGlobal.getInstance().put(PREF_KEY_ENABLED, true);
        GameApi.getInstance().triggerAction(GameActionType.ENABLE_BLUETOOTH);
        Analytics.getInstance().trackEvent("Beacons", "Settings", "Opted In");
        start();
    }

    /**
     * Stores the user's opt-out and stops the service
     */
    public static void disable() {
        Log.d(TAG, "disable");
        PrefsGlobal.getInstance().put(PREF_KEY_ENABLED, false);
        Analytics.getInstance().trackEvent("Beacons", "Settings", "Opted Out");
        stop();
    }

    public static void start() {
        // isEnabled also requires Bluetooth to be on, so this is a no-op while Bluetooth is off
        // even after opting in.
        if (isEnabled()) {
            Log.d(TAG, "start");
            Controller app = Controller.getInstance();
            app.startService(new Intent(app, BeaconService.class));
        }
    }

    public static void stop() {
        Log.d(TAG, "stop");
        Controller app = Controller.getInstance();
        // Stops the service without checking any flag.
        app.stopService(new Intent(app, BeaconService.class));
    }

    private void loadSettings() {
        sAllowedTriggersPeriodSec = CONFIG.beaconTimePeriodAllowedTriggers();
        sAllowedTriggersCount = CONFIG.beaconMaxNumberAllowedTriggers();
        sFootfallIntervalSec = CONFIG.beaconIndoorFootfallTimeInterval();
        sGeoFenceAttribute = CONFIG.beaconGeofenceAttribute();
    }

    /**
     * @return map of triggeredId -> timestamp
     */
    private Map<String, Long> loadTriggeredActionIds() {
        // The stored value is a JSON object of action id to trigger time in ms. An empty string,
        // as written by clearTriggeredActions, fails JSON parsing and ends up as an empty map.
        final String strTriggeredActions = Prefs.getInstance().get(PREF_KEY_TRIGGERED_ACTIONS_IDS, "{}");
        final Map<String, Long> triggeredMap = new HashMap<String, Long>();

        try {
            JSONObject triggeredJson = new JSONObject(strTriggeredActions);
            Iterator<String> iter = triggeredJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                triggeredMap.put(key, triggeredJson.optLong(key, 0));
            }
        } catch (JSONException e) {
            // Not JSON: read the value as comma separated ids without timestamps
            if (!TextUtils.isEmpty(strTriggeredActions)) {
                // Ids in the comma format get timestamp 0. Whitespace around ids is not trimmed.
                String[] triggeredActionIds = strTriggeredActions.split(",");
                for (String action : Arrays.asList(triggeredActionIds)) {
                    triggeredMap.put(action, 0L);
                }
            }
        }

        return triggeredMap;
    }

    /**
     * @return map of triggeredId -> timestamp
     */
    static Map<String, Long> getTriggeredActionIds() {
        return sTriggeredActionIds;
    }

    private void saveTriggeredActionId(String actionId, long triggerTime) {
        sTriggeredActionIds.put(actionId, triggerTime);

        // Convert to JSON object to store
        JSONObject jsonMap = new JSONObject(sTriggeredActionIds);
        // The whole map is rewritten on every trigger.
        Prefs.getInstance().put(PREF_KEY_TRIGGERED_ACTIONS_IDS, jsonMap.toString());

        BusProvider.getInstance().post(new OnNewActionTriggered());
    }

    private void clearTriggeredActions() {
        sTriggeredActionIds.clear();
        // Stores "" rather than removing the key. loadTriggeredActionIds reads this as an empty
        // map.
        Prefs.getInstance().put(PREF_KEY_TRIGGERED_ACTIONS_IDS, "");
    }

    static List<Date> getTriggerTimes() {
        return sTriggerTimes;
    }

    private ArrayList<Date> loadTriggerTimes() {
        final String strTriggerTimes = Prefs.getInstance().get(PREF_KEY_TRIGGER_TIMESTAMPS, null);
        ArrayList<Date> triggerTimes;
        if (!TextUtils.isEmpty(strTriggerTimes)) {
            String[] triggerTimestamps = strTriggerTimes.split(",");

            triggerTimes = new ArrayList<Date>(triggerTimestamps.length);

            for (String timestamp : triggerTimestamps) {
                triggerTimes.add(DateUtil.DateBuilder.withDateUTC(timestamp).getDate());
            }
        } else {
            triggerTimes = new ArrayList<Date>();
        }

        return triggerTimes;
    }

    private void saveTriggerTime(Date triggerTime) {
        sTriggerTimes.add(triggerTime);

        String strTriggerTimes = Prefs.getInstance().get(PREF_KEY_TRIGGER_TIMESTAMPS, null);

        if (!TextUtils.isEmpty(strTriggerTimes)) {
            strTriggerTimes += ",";
        } else {
            strTriggerTimes = "";
        }

        // Times are only ever appended, so both the stored string and sTriggerTimes stay
        // oldest-first. The UTC ISO format must stay readable by withDateUTC in loadTriggerTimes.
        strTriggerTimes += DateUtil.DateBuilder.withDate(triggerTime).getUtcIsoString();
        Prefs.getInstance().put(PREF_KEY_TRIGGER_TIMESTAMPS, strTriggerTimes);

        BusProvider.getInstance().post(new OnNewTriggerTime());
    }

    private void clearTriggerTimes() {
        sTriggerTimes.clear();

        // With the key gone, loadTriggerTimes starts from an empty list.
        Prefs.getInstance().remove(PREF_KEY_TRIGGER_TIMESTAMPS);
    }

    static Set<BeaconAction> getInRangeBeaconActions() {
        // A live view: it follows later additions and removals made on the map.
        return sInRangeBeaconActions.keySet();
    }

    private void loadBeaconsFromDB() {
        Log.d(TAG, "loadBeaconsFromDB");
        sMapBeaconDevices = BeaconDao.getBeaconDevices();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        if (!Database.isDBOpened()) {
            try {
                final boolean success = Database.openAvailableDatabase(this);
                Log.infoWithHockeyApp(TAG, "Opening database from BeaconsService: " + success);
            } catch (Exception e) {
                Log.e(TAG, "Error opening the database", e);
            }
        }

        loadSettings();

        // Register ourselves for bus events
        BusProvider.getInstance().register(this);

        // Triggered ids and trigger times are loaded before the provider starts, because its
        // visits are checked against them.
        loadBeaconsFromDB();
        sTriggeredActionIds = loadTriggeredActionIds();

		sTriggerTimes = loadTriggerTimes();

        // Started last so all state exists before any visit arrives.
        startBeaconProviderServices();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        BusProvider.getInstance().unregister(this);

        stopBeaconProviderServices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the beacon provider services
     */
    private void startBeaconProviderServices() {
        if (GimbalBeaconsService.isEnabled()) {
            startService(new Intent(this, GimbalBeaconsService.class));
        }

    }

    private void stopBeaconProviderServices() {
        if (GimbalBeaconsService.isEnabled()) {
            stopService(new Intent(this, GimbalBeaconsService.class));
        }
    }

    /**
     * If the service is enabled in general and by the user
     */
    public static boolean isEnabled() {
        return isFeatureEnabled() && isUserEnabled();
    }

    public static boolean isUserEnabled() {
        return PrefsGlobal.getInstance().get(PREF_KEY_ENABLED, false) && Util.isBluetoothEnabled();
    }

    /**
     * Returns true if the Enable Beacon feature is active and this device can support it.
     */
    public static boolean isFeatureEnabled() {
        // Beacon support can be disabled completely in config
        if (!CONFIG.beaconAllEnable()) {
            return false;
        }

        // Beacon support also depends on the provider
        if (!GimbalBeaconsService.isEnabled())
        {
            return false;
        }

        // Bluetooth LE needs API level 18 or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        // Check if the hardware has support bluetooth 4 LE
        if (!Controller.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        // If the operating system version is blacklisted then disable
        final String strDeniedOs = CONFIG.beaconAndroidDeniedOsVersions();
        // Versions must equal Build.VERSION.RELEASE exactly. Entries are not trimmed, so " 5.0"
        // never matches.
        final String[] deniedOsVersions = !TextUtils.isEmpty(strDeniedOs) ? strDeniedOs.split(",") : null;

        if (deniedOsVersions != null) {
            for (String os : deniedOsVersions) {
                if (Build.VERSION.RELEASE.equals(os)) {
                    return false;
                }
            }
        }

        // Check if only certain devices are allowed
        final String strAllowedDevices = CONFIG.beaconAndroidDevices();
        final String[] allowedDevices = !TextUtils.isEmpty(strAllowedDevices) ? strAllowedDevices.split(",") : null;
        if (allowedDevices != null) {
            for (String device : allowedDevices) {
                // Prefix match on the model. Example: entry "ABC" allows model "ABC-100" but not
                // "XABC-100". A non-empty list that matches nothing disables the feature.
                if (Build.MODEL.startsWith(device)) {
                    return true;
                }
            }
            // if not in the allow list, then disable
            return false;
        }

        return true;
    }

    private void checkGeoFence(BeaconVisit visit, ActionWhen actionWhen) {
        // An empty tag means no geofence for this beacon and no push tag change.
        final String uaTag = visit.getAttribute(sGeoFenceAttribute);
        if (!TextUtils.isEmpty(uaTag)) {
            Log.d(TAG, "GeoFence Tag: " + uaTag);
            switch (actionWhen) {
                case ON_ARRIVAL: // enter a geo region
                    PushServiceAdapter.getInstance().addTag(uaTag);
                    break;
                case ON_DEPARTURE: // leave a geo region
                    PushServiceAdapter.getInstance().removeTag(uaTag);
                    break;
                case ON_DWELL_TIME: // nothing for now
                default:
                    break;
            }
        }
    }

    /**
     * If the beacon event should trigger an action, then trigger it
     *
     * @param actionWhen
     */
    private void checkVisitWhen(BeaconVisit visit, ActionWhen actionWhen) {

        // Device keys are the identifier reduced to digits and dots. Example: "Beacon-1234"
        // becomes "1234". An identifier with no digits gives "" and matches no device.
        String beaconMajor = trimNonDigitsInName(visit.getIdentifier());

        BeaconDevice beaconDevice = sMapBeaconDevices.get(beaconMajor);

        if (beaconDevice != null) {
            List<BeaconAction> beaconActions = beaconDevice.getBeaconActions();

            if (beaconActions != null && beaconActions.size() > 0) {
                // In-range and footfall bookkeeping run for every action before the trigger
                // filters, so even already-triggered actions keep the in-range set current.
                // triggerBeaconAction then reads that set.
                for (BeaconAction beaconAction : beaconActions) {
                    processInRangeAction(actionWhen, beaconAction, beaconMajor);
                    if (actionWhen == ActionWhen.ON_DWELL_TIME) {
                        processFootfallTracking(visit, beaconAction);
                    }
                    // Skip if the action can't be triggered
                    String actionId = beaconAction.getActionId();
                    if (!canBeTriggered(beaconAction)) {
                        // already triggered
                        continue;
                    } else {
                        // if action when equal?
                        if (beaconAction.getWhen() != actionWhen) {
                            continue;
                        } else {
                        	// if we need dwell time check, we additionally check that
                        	if(beaconAction.getWhen() == ActionWhen.ON_DWELL_TIME){
                        		// Only ON_DWELL_TIME actions check dwell time. The visit must have
                        		// lasted at least the action's minimum.
                        		if(visit.getDwellTimeInMilli() < beaconAction.getMinDwellTimeInMilli()){
                        			continue;
                        		}
                        	}
                        }
                    }

                    // check triggers period
                    if (!beaconAction.isOnTime()) {
                        continue;
                    }
                    if (isMaxAllowedTriggersReached()) {
                        continue;
                    }

                    // else, fire it
                    triggerBeaconAction(beaconAction, actionId, beaconMajor);
                }
            }
        }
    }

    private String trimNonDigitsInName(String beaconMajor) {
        // Keeps digits and dots only.
        return beaconMajor.replaceAll("[^\\d.]", "");
    }

    /**
     * Depending on ActionWhen, we can add or remove the beacon action from
     * the Map of currently inRange beacon actions.
     *
     * @param actionWhen
     * @param beaconAction
     * @param beaconMajor
     */
    private void processInRangeAction(ActionWhen actionWhen, BeaconAction beaconAction, String beaconMajor) {
        // Actions that are not in-range or are outside their time window never enter or leave the
        // set.
        if (beaconAction.isInRange() && beaconAction.isOnTime()) {
            switch (actionWhen) {
                case ON_ARRIVAL:
                case ON_DWELL_TIME:
                    // An action is added only once per stay, so the change event is not posted on
                    // every sighting.
                    if (sInRangeBeaconActions.get(beaconAction) == null) {
                        sInRangeBeaconActions.put(beaconAction, beaconMajor);
                        BusProvider.post(new OnInRangeBeaconActionsChanged());
                    }
                    break;
                case ON_DEPARTURE:
                    // Departure removes the action and posts the event even when it was not in the
                    // set.
                    sInRangeBeaconActions.remove(beaconAction);
                    BusProvider.post(new OnInRangeBeaconActionsChanged());
                    break;
                default:
                    break;
            }
        }
    }

    private void processFootfallTracking(BeaconVisit visit, BeaconAction beaconAction) {
        final long now = System.currentTimeMillis();
        final Integer rssi = visit.getRssi();
        if (beaconAction.isTrackingFootFall() && beaconAction.isOnTime()) {
            // A footfall is recorded once the interval has passed, or sooner if the signal is
            // stronger than the last one recorded. Example: an interval of 30 s needs more than
            // 30000 ms since the last record.
            if (now - sLastFootfallTrackedTimestamp > (sFootfallIntervalSec * 1000) || (rssi != null && rssi > sLastFootfallRssi)) {

                // save footfall tracking
                sLastFootfallTrackedTimestamp = now;
                if (rssi != null) {
                    sLastFootfallRssi = rssi;
                }

                // URI.create throws IllegalArgumentException on a malformed deeplink.
                final Nav nav = new Nav(URI.create(beaconAction.getDeeplinkUrl()));
                final Location location = nav.getLocation();
                // With no location in the nav, coordinates are stored as 0.
                final double latitude = location == null ? 0 : location.getLatitude();
                final double longitude = location == null ? 0 : location.getLongitude();
                // The level must be a decimal integer string; without one it is stored as 0 too.
                int level = 0;
                try {
                    level = Integer.parseInt(nav.getLevel());
                } catch (NumberFormatException e) {
                    // no numeric level in the deeplink
                }
                FootFallTracking footFallTracking = new FootFallTracking(latitude, longitude, level, rssi, visit.getIdentifier(), visit.getTimeInMilli());
                footFallTracking.save();

                BusProvider.post(new OnNewFootfallTracking(footFallTracking));
                
                Log.d(TAG, "footFallTracking saved: " + footFallTracking);
            }
        }
    }

    /**
     * Check with either a triggered actions id cache (In case the action only
     * can be triggered once),
     * or the last timestamp it was triggered + the BeaconAction frequency
     *
     * @param beaconAction
     */
    private boolean canBeTriggered(BeaconAction beaconAction) {
        // Takes the action id from the action itself, so in-range actions from other beacons can
        // be checked too.
        boolean canTrigger = true;

        String actionId = beaconAction.getActionId();
        boolean containsAction = sTriggeredActionIds.containsKey(actionId);
        long triggerFrequency = beaconAction.getTriggerFrequencyMilliseconds();
        if (containsAction && triggerFrequency > 0) {
            long now = DateUtil.currentDateTime().getTime();
            // Once-only actions (frequency 0 or less) stay blocked after their first trigger.
            // Repeatable ones need strictly more than the frequency to have passed. Example: a
            // frequency of 60000 ms and a last trigger at 1000000 means now must exceed 1060000.
            // Ids read from the old comma format carry timestamp 0, so a repeatable one can fire
            // again at once.
            canTrigger = now - triggerFrequency > sTriggeredActionIds.get(actionId);

        } else {
            canTrigger = containsAction ? false : true;
        }

        return canTrigger;
    }

    /**
     * Whether the maximum number of triggers allowed within the configured period has been reached.
     */
    private boolean isMaxAllowedTriggersReached() {
        boolean result = false;

        // A period or count of 0 turns the limit off entirely.
        if (sAllowedTriggersPeriodSec != 0 && sAllowedTriggersCount != 0) {
            Date now = DateUtil.currentDateTime();
            long periodMillis = sAllowedTriggersPeriodSec * 1000;

            // Loop from most recent to oldest trigger
            for (int i = sTriggerTimes.size() - 1; i >= 0; i--) {
                Date triggerTime = sTriggerTimes.get(i);

                // first trigger outside the allowed period: only the newer ones count
                if (now.getTime() - triggerTime.getTime() > periodMillis) {
                    // The entries newer than index i are the ones inside the period, so that count
                    // is size - i - 1. Example: size 5, index 1 is the first entry too old, so 3
                    // entries are recent, and a limit of 3 is already reached. This only holds
                    // while sTriggerTimes stays oldest-first.
                    result = sAllowedTriggersCount > sTriggerTimes.size() - i - 1 ? false : true;
                    return result;
                }
            }

            // all triggers are within the allowed period
            result = sAllowedTriggersCount > sTriggerTimes.size() ? false : true;
        }

        return result;
    }

    private void triggerBeaconAction(BeaconAction beaconAction, String actionId, String beaconMajor) {
        Log.d(TAG, "BeaconAction Triggered " + beaconAction);

        boolean isMultiBeacons = false;
        // if there is another inRange beacon, and we haven't seen their response yet, then also show the multi-inRange message
        if (beaconAction.isInRange() && sInRangeBeaconActions.size() > 1) {
            for (BeaconAction ba : sInRangeBeaconActions.keySet()) {
                if (!ba.equals(beaconAction) && canBeTriggered(ba)) {
                    isMultiBeacons = true;
                    break;
                }
            }
        }

        final BeaconMessageParser beaconParser = Product.getInstance().getBeaconMessageParser();

        if (isMultiBeacons) {
            // iterate through all of the inrange beacons and handle them
            for (BeaconAction ba : sInRangeBeaconActions.keySet()) {
                // Every in-range action is marked triggered here, including ones that were already
                // triggered. This refreshes their timestamps, restarts their frequency wait, and
                // adds one trigger time per action toward the max-trigger limit.
                trackTriggeredActionId(ba.getActionId(), sInRangeBeaconActions.get(ba));
                beaconParser.handleSilentMessage(ba.getNav());
            }

            // trigger the action as a fallback link
            int inRangeVenueCount = 0;
            String fallbackMessage = beaconAction.getFallbackMessage();

            // Support {:beacon_active_count:} substitution in the fallback message: the number of in range venues
            if (!TextUtils.isEmpty(fallbackMessage) && fallbackMessage.contains("{:beacon_active_count:}")) {
                // Venues are deduplicated by serial, so two actions pointing to the same venue
                // count once. Example: three distinct venue serials give a count of 2.
                Set<Long> localInRangeVenueSerials = getInRangeVenues();
                // Subtract one because there will always be as a local venue_id equal to itself
                inRangeVenueCount = localInRangeVenueSerials.size() - 1;
            }

            // Create the multi beacon fallback message
            beaconParser.createFallbackMessage(beaconAction, beaconMajor, inRangeVenueCount);
        } else {
            // track action and persist it
            trackTriggeredActionId(actionId, beaconMajor);
            beaconParser.createMessage(beaconAction, beaconMajor);
        }
    }

    /**
     * Returns the local venue serial numbers of the inRange beacon actions
     */
    public static Set<Long> getInRangeVenues() {
        final Set<Long> inRangeVenues = new HashSet<>(sInRangeBeaconActions.size());
        for (BeaconAction ba : sInRangeBeaconActions.keySet()) {

            final Nav nav = new Nav(URI.create(ba.getDeeplinkUrl()));
            final DataObject obj = nav.obj();
            // Only venues are counted
            if (obj instanceof Venue) {

                inRangeVenues.add((long) obj.serial());
            }
        }

        return inRangeVenues;
    }

    /**
     * When a beacon action is triggered, for whatever reason, we should track it (persist and analytics) to prevent future triggers
     *
     * @param actionId
     * @param beaconMajor
     */
    private void trackTriggeredActionId(String actionId, String beaconMajor) {
        // track action
        String attendeeSerial = "";
        final Attendee attendee = AttendeeApi.getInstance().getCurrentAttendee();
        // The serial is left empty when no attendee is logged in.
        if (attendee != null && TextUtils.isEmpty(attendeeSerial)) {
            attendeeSerial += attendee.serial();
        }
        Analytics.getInstance().trackEvent("Beacons", "Triggered", String.format("ID: %s Act: %s Usr: %s", beaconMajor, actionId, attendeeSerial));
        
        // send umbel beacon tags
 		if(Settings.getBoolean("CONFIG_umbel_beacons_track_triggered_action", false)){
 			String[] beaconLabels = new String[]{"iBeacon", String.format("%s,%s", actionId, beaconMajor)};
 			Umbel.getInstance(Controller.getContext()).tag(beaconLabels);
 		}

        // -- game action
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("action_id", actionId);
        GameApi.getInstance().triggerAction(GameActionType.BEACON_TRIGGERED, attributes);

        // track time
        Date triggerTime = DateUtil.currentDateTime();
        // The same instant goes into both the trigger-time list and the id map.
        saveTriggerTime(triggerTime);
        // track triggered ids
        saveTriggeredActionId(actionId, triggerTime.getTime());
    }

    private void showSystemNotification(final Nav nav) {
        final Context context = Controller.getInstance().getApplicationContext();

        // Icon: only support drawable, no more "color name" or "common color"
        int iconId = 0;

        // load the drawable if it exists
        if (nav.getAlertPicture() != null) {
            iconId = Reflect.getResourceId("drawable", nav.getAlertPicture());
        }
        // fall back to the default drawable
        if (iconId <= 0) {
            // Used when there is no picture name or the drawable lookup returns no id.
            iconId = R.drawable.ic_beacon_notif;
        }

        // Set app name as a title
        final String title = context.getString(R.string.app_name);
        final String alertMessage = nav.getAlertMessage();
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(alertMessage);
        bigTextStyle.setBigContentTitle(title);

        // Generate a notification ID
        int notificationId = nav.urlString(false).hashCode();

        // Set deeplink to the notification
        final String beaconMajor = nav.getBeaconMajor();
        final String beaconActionId = nav.getBeaconActionId();
        PendingIntent pendingIntent = null;
        Nav alertNav = nav.getAlertNav();
        if (alertNav != null) {
            // set beacon major for tracking
            alertNav.setBeaconMajor(beaconMajor);
            alertNav.setBeaconActionId(beaconActionId);
            // The ID is the nav URL's hash, so the same nav replaces its earlier notification. It
            // is also the request code for every pending intent of this notification.
            pendingIntent = alertNav.toPendingIntent(notificationId);
        }

        // Create notification with all defaults (sound, vibration, lights)
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(alertMessage)
                .setStyle(bigTextStyle);

        // set intent to send Beacon Action nav - same notification works for all actions
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        //  set Action Buttons if not empty
        PendingIntent alertOkActionPendingIntent;
        if (!TextUtils.isEmpty(nav.getAlertOk())) {
            if (nav.getAlertOkUrl() != null) {
                Nav alertOkNav = new Nav(URI.create(nav.getAlertOkUrl()));

                // set beacon major for tracking
                alertOkNav.setBeaconMajor(beaconMajor);
                alertOkNav.setBeaconActionId(beaconActionId);
                alertOkActionPendingIntent = alertOkNav.toPendingIntent(notificationId);
            } else {
                // Without a URL, the button reopens the alert's own nav.
                alertOkActionPendingIntent = nav.toPendingIntent(notificationId);
            }
            final NotificationCompat.Action actionOk = new NotificationCompat.Action(0, nav.getAlertOk(), alertOkActionPendingIntent);
            notificationBuilder.addAction(actionOk);
        }

        //  Cancel action
        PendingIntent alertCancelActionPendingIntent;
        if (!TextUtils.isEmpty(nav.getAlertCancel())) {
            if (!TextUtils.isEmpty(nav.getAlertCancelUrl())) {

                Nav alertCancelNav = new Nav(URI.create(nav.getAlertCancelUrl()));
                // set beacon major for tracking
                alertCancelNav.setBeaconMajor(beaconMajor);
                alertCancelNav.setBeaconActionId(beaconActionId);

                alertCancelActionPendingIntent = alertCancelNav.toPendingIntent(notificationId);
            } else {
                alertCancelActionPendingIntent = nav.toPendingIntent(notificationId);
            }

            final NotificationCompat.Action actionCancel = new NotificationCompat.Action(0, nav.getAlertCancel(), alertCancelActionPendingIntent);
            notificationBuilder.addAction(actionCancel);
        }


        // Get an instance of the NotificationManager service
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(notificationId, notificationBuilder.build());

        // track beacon shown
        Analytics.getInstance().trackEvent("Beacons", "Message Shown", String.format("ID:%s Act:%s Loc:%s", beaconMajor, beaconActionId, "Background"));
    }
}
