/*
 * Maps model objects and their type strings to one another and picks random serials from the local
 * database. The is* checks are instanceof tests, and getVenueFromObject uses them to choose how a
 * venue is reached from an object. getShortTypeFromType and getObject turn type names into short
 * codes or new model instances for a serial. getRandomSerialForType dispatches on DataObjectType
 * to one of three query helpers, each reading the first column of at most one random row, or
 * giving "-1" when none comes back.
 */
package com.selbero.azimov.util;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.DataObjectType;
import com.selbero.azimov.model.AdOld;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventsQueryBuilder;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.services.Sync;

public class DataObjectUtil {

    public static boolean isEvent(DataObject model) {
        return model instanceof Event;
    }

    private static final String SCHEDULE = "schedule";

    private static final String INDEX = "index";

    public static boolean isIndex(DataObject model) { return model instanceof Index; }

    public static boolean isVenue(DataObject model) {
        return model instanceof Venue;
    }

    public static boolean isAttendee(DataObject model) { return model instanceof Attendee; }

    /**
     * A Venue is returned as is, an Event gives a Venue built from its venue serial, and an Index
     * gives one only when its venue reference is positive; any other type, or an Index whose
     * reference is 0 or less, yields null, so callers must check.
     */
    public static Venue getVenueFromObject(DataObject object) {
        Venue venue = null;

        /**
         * Every object has its own way of fetching the venue
         */
        if (isVenue(object)) {
            venue = (Venue) object;
        } else if (isEvent(object)) {
            venue = new Venue(((Event) object).venueSerial());
        } else if (isIndex(object)) {

            /**
             * Index instances may not have a venue
             */
            long venueRef = ((Index) object).venueRef();
            if (venueRef > 0) {
                venue = new Venue(venueRef);
            }
        }

        /**
         * Return the venue we found
         */
        return venue;
    }

    public static boolean isLead(DataObject object) { return object instanceof Lead; }


    public static boolean isMeeting(DataObject object) {
        return object instanceof Meeting;
    }

    /**
     * Lowercasing is used only for matching, so "Schedule" and "EVENT" both give "e" and "index"
     * gives "et", while an unmatched value comes back with its original case; a null type throws
     * NullPointerException at the switch.
     */
    public static String getShortTypeFromType(String type) {
        /**
         * Get short type
         */
        switch (type.toLowerCase()) {
            case SCHEDULE:
            case "event":
                type = "e";
                break;
            case "event_type":
            case INDEX:
                type = "et";
                break;
            case "venue":
                type = "v";
                break;
            case "attendee":
                type = "a";
                break;
        }
        return type;
    }

    /**
     * Unlike getShortTypeFromType, matching is exact and case-sensitive: "Lead" must be
     * capitalised, "schedule" is not accepted, and any unmatched type returns null. Banner ads
     * take an int, so the long serial is narrowed by the cast.
     */
    public static DataObject getObject(String type, long serial) {
        DataObject object = null;
        switch (type) {
            case "event":
                object = new Event(serial);
                break;
            case "event_type":
            case "index":
                object = new Index(serial);
                break;
            case "venue":
                object = new Venue(serial);
                break;
            case "attendee":
                object = new Attendee(serial);
                break;
            case "advertising_banners":
                object = new AdOld((int) serial);
                break;
            case "Lead":
                object = new Lead(serial);
                break;
            case "meeting":
                object = new Meeting(serial);
                break;
        }
        return object;
    }

    /**
     * Events and attendees get queries with their own filters; every other type selects from a
     * table whose name must equal the enum constant's name exactly.
     */
    public static String getRandomSerialForType(DataObjectType dataObjectType) {
        String objectSerial;
        switch (dataObjectType) {
            case EVENT:
                objectSerial = getRandomSerialForEvent();
                break;
            case ATTENDEE:
                objectSerial = getRandomSerialForAttendee();
                break;
            default:
                objectSerial = getRandomSerialForAnyType(dataObjectType);
        }
        return objectSerial;
    }

    private static String getRandomSerialForEvent() {
        // Ordering by RANDOM() with LIMIT 1 leaves at most one row, whose first column is read as
        // the serial.
        SqlQuery sqlQuery = new EventsQueryBuilder()
                .withIsWhatson(true)
                .withOrderBy("RANDOM() LIMIT 1")
                .getSqlQuery();
        Cursor cursor = Database.getDB().query(sqlQuery);
        // Kept when the query returns no cursor or no rows, so callers see "-1" rather than null.
        String serial = "-1";
        try {
            if (cursor != null && cursor.moveToNext()) {
                serial = cursor.getString(0);
            }
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return serial;
    }

    private static String getRandomSerialForAttendee() {
        /**
         * Build SQL query
         */
        SqlQuery sqlQuery = new SqlQuery();
        // DISTINCT is needed because the permission joins can repeat an attendee once for each
        // linked permission.
        sqlQuery.sqlAppend("SELECT DISTINCT a.serial AS _id FROM attendees.attendee a ");

        // The permission joins and filter are added only when the permission tables exist, so the
        // query still runs on databases without them.
        boolean permissionsExist = Attendee.permissionTablesExist();

        /**
         * Join permissions if required
         */
        if (permissionsExist) {
            sqlQuery.sqlAppend(" LEFT JOIN attendees.attendee_permission_links AS apl ON a.serial = apl.attendee ");
            sqlQuery.sqlAppend(" LEFT JOIN attendees.permission AS p ON p.serial = apl.permission");
        }

        /**
         * Append filter
         */
        sqlQuery.sqlAppend(" WHERE a.active = 1");


        /**
         * First name and last name are required to show the attendee
         */
        sqlQuery.sqlAppend(" AND a.first_name IS NOT NULL AND a.last_name IS NOT NULL AND a.first_name <> '' AND a.last_name <> '' ");

        /**
         * Filter people based on permission
         * We allow for people with empty permissions to access all content
         */
        if (permissionsExist) {
            // Permissions are joined with "','" and then wrapped in quotes and parentheses, so
            // ["a","b"] becomes IN ('a','b'). Because the joins are LEFT JOINs, an attendee with
            // no permission link has p.permission NULL and still passes the filter.
            String permissionsCsv = TextUtils.join("','", Sync.getPermissions(Controller.getContext()));
            sqlQuery.sqlAppend(" AND (p.permission IN ('" + permissionsCsv + "') OR p.permission IS NULL)");
        }

        sqlQuery.sqlAppend(" ORDER BY RANDOM() LIMIT 1");

        Cursor cursor = Database.getDB().query(sqlQuery);
        String serial = "-1";
        try {
            if (cursor != null && cursor.moveToNext()) {
                serial = cursor.getString(0);
            }
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return serial;
    }

    private static String getRandomSerialForAnyType(DataObjectType dataObjectType) {
        /**
         * Build the query
         */
        String query = "SELECT serial FROM " + dataObjectType.name() + " ORDER BY RANDOM() LIMIT 1";
        // The table name comes from dataObjectType.name(), so a constant with no matching table
        // makes this query fail.
        Cursor cursor = Database.getDB().query(query);
        String serial = "-1";
        try {
            if (cursor != null && cursor.moveToNext()) {
                serial = cursor.getString(0);
            }
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return serial;
    }
}
