package com.selbero.azimov.model;

import com.selbero.azimov.util.SqliteDB;

/**
 * An attendee (person) of the event. Attendees live in the attendee DB, which AttendeeApi attaches
 * to the event DB as "attendees".
 */
public class Attendee extends DataObject {

    /**
     * The type of attendee objects
     */
    public static final String TYPE = "attendee";

    /**
     * The table name, in the attached attendee DB
     */
    public static final String TABLE_NAME = "attendees.attendee";

    public Attendee(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected void do_hydrate() {
        // Nothing here
    }

    /**
     * @return the first and last name
     */
    @Override
    public String name() {
        final String firstName = getString("first_name");
        final String lastName = getString("last_name");
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }

    /**
     * @return true if the attendee DB has the permission tables (attendee_permission_links and
     * permission), which limit the attendees shown to the user's permissions
     */
    public static boolean permissionTablesExist() {
        final SqliteDB db = Database.getDB();
        return SqliteDB.fieldExists(db, "attendees.attendee_permission_links", "attendee")
                && SqliteDB.fieldExists(db, "attendees.permission", "permission");
    }
}
