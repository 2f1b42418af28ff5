/*
 * Loads beacon devices and their actions from the database into a map keyed by each device's major
 * value. One joined query returns a row for each device-action link. Each row adds its device when
 * the major is new, and builds the action only the first time its serial appears, so a single
 * BeaconAction instance is shared by every device linked to it. When the beacon_action table is
 * absent, an empty map is returned without querying. Column values are read through a running
 * position that must follow the SELECT order exactly.
 */
package com.selbero.azimov.beacons;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Reads beacon devices and their beacon actions from the database.
 */
public class BeaconDao {

    public static final String BEACON_DEVICE_TABLE_NAME = "beacon_device";
    public static final String BEACON_ACTION_TABLE_NAME = "beacon_action";
    public static final String BEACON_DEVICE_BEACON_ACTION_LINKS_TABLE_NAME = "beacon_device_beacon_action_links";

    public static Map<String, BeaconDevice> getBeaconDevices() {
        SqliteDB db = Database.getDB();
        Map<String, BeaconDevice> beaconDevices;

        // Only the action table is checked here; when it is missing the result is an empty map.
        if (!SqliteDB.tableExistNoCache(db, BeaconDao.BEACON_ACTION_TABLE_NAME)) {
            beaconDevices = new HashMap<>();
        } else {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT d.major, a.serial, a.message, a.deep_link_url, " +
                    "a.trigger_time_start, a.trigger_time_stop, a.on_departure, " +
                    "a.on_arrival, a.linger_seconds, a.img_icon, a.fallback_deep_link_url, " +
                    "a.fallback_message, a.background_mode, a.in_range, a.track_footfall, ");

            // trigger_frequency is requested through fieldExistsOrDefaultSql with "0" as the
            // default; it is the sixteenth selected item and is read last in the loop.
            queryBuilder.append(
                    SqliteDB.fieldExistsOrDefaultSql(
                            BEACON_ACTION_TABLE_NAME,
                            "trigger_frequency",
                            "0",
                            "a.trigger_frequency"
                    )
            );

            queryBuilder.append(
                    " FROM " + BEACON_ACTION_TABLE_NAME + " a JOIN " + BEACON_DEVICE_BEACON_ACTION_LINKS_TABLE_NAME +
                            " l, " + BEACON_DEVICE_TABLE_NAME + " d " +
                            "ON l.beacon_action = a.serial " +
                            "AND l.beacon_device = d.serial");

            Cursor c = db.getSQLiteDatabase().rawQuery(queryBuilder.toString(), null);

            // Actions are cached by serial, so a row for an action that has already been built
            // skips all of its remaining columns.
            beaconDevices = new HashMap<>();
            Map<Long, BeaconAction> beaconActions = new HashMap<>();

            while (c.moveToNext()) {
                // pos restarts for each row and every read advances it; adding or reordering a
                // SELECT column means moving the matching read.
                int pos = 0;

                // 0 major
                String major = c.getString(pos++);
                BeaconDevice beaconDevice = beaconDevices.get(major);
                if (beaconDevice == null) {
                    beaconDevice = new BeaconDevice(major);
                    beaconDevices.put(major, beaconDevice);
                }

                // 1 beacon action serial
                long serial = c.getLong(pos++);
                BeaconAction beaconAction = beaconActions.get(serial);
                if (beaconAction == null) {
                    BeaconAction.Fields fields = new BeaconAction.Fields();

                    fields.serial = serial;
                    fields.message = c.getString(pos++);
                    fields.deepLinkUrl = c.getString(pos++);

                    // time frame
                    String utcDateStart = c.isNull(pos) ? null : c.getString(pos);
                    fields.timeStart = utcDateStart == null ? null : DateUtil.datetime_from_utc(utcDateStart);
                    pos++;

                    // Utc format
                    String utcDateStop = c.isNull(pos) ? null : c.getString(pos);
                    fields.timeStop = utcDateStop == null ? null : DateUtil.datetime_from_utc(utcDateStop);
                    pos++;

                    // when
                    boolean on_departure = !c.isNull(pos) && c.getInt(pos) != 0;
                    pos++;
                    boolean on_arrival = !c.isNull(pos) && c.getInt(pos) != 0;
                    pos++;
                    long linger_seconds = c.getLong(pos++);

                    // Dwell time takes priority over departure, and departure over arrival:
                    // linger_seconds 30 with both flags set gives ON_DWELL_TIME, while a zero
                    // linger with no flags leaves when null.
                    BeaconAction.ActionWhen when = null;
                    if(linger_seconds > 0) {
                        when = BeaconAction.ActionWhen.ON_DWELL_TIME;
                    } else if (on_departure) {
                        when = BeaconAction.ActionWhen.ON_DEPARTURE;
                    } else if(on_arrival) {
                        when = BeaconAction.ActionWhen.ON_ARRIVAL;
                    }
                    fields.when = when;

                    // img_icon
                    String icon = c.getString(pos++);
                    String iconUrl = null;
                    String iconName = null;
                    // A value starting with "http" becomes the icon URL and any other non-empty
                    // value becomes the icon name; an empty or null value leaves both null.
                    if (!TextUtils.isEmpty(icon)) {
                        if (icon.startsWith("http")) {
                            iconUrl = icon;
                        } else {
                            iconName = icon;
                        }
                    }

                    fields.iconName = iconName;
                    fields.iconUrl = iconUrl;
                    fields.fallbackDeeplinkUrl = c.getString(pos++);
                    fields.fallbackMessage = c.getString(pos++);
                    fields.isBackgroundModeEnabled = !c.isNull(pos) && c.getInt(pos) != 0;
                    pos++;
                    fields.isInRange = !c.isNull(pos) && c.getInt(pos) != 0;
                    pos++;
                    fields.isTrackingFootFall = !c.isNull(pos) && c.getInt(pos) != 0;
                    pos++;
                    // The stored value is in seconds, so 60 becomes 60000 ms.
                    fields.triggerFrequencyMilliseconds = TimeUnit.SECONDS.toMillis(c.getLong(pos++));

                    // Converts seconds to milliseconds the same way: 30 seconds gives 30000.
                    fields.minDwellTimeInMilli = linger_seconds * 1000;

                    beaconAction = new BeaconAction(fields);
                    beaconActions.put(serial, beaconAction);
                }

                // link the beacon action to the device
                beaconDevice.addBeaconAction(beaconAction);
            }

            // Closed only after all rows have been read.
            c.close();
        }
        return beaconDevices;
    }
}
