package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the objects kept in the event database: each subclass names its table and fills itself
 * from it.
 */
public abstract class DataObject {

    /** A "{:name:}" token of a message template */
    private static final Pattern TEMPLATE_TOKEN = Pattern.compile("\\{:([a-zA-Z0-9_]+):\\}");

    /** The row's serial, -1 when the object is not a row */
    protected long mSerial = -1;

    /** The row's values by column name, read on first use; empty when there is no such row */
    private Map<String, String> mValues;

    public DataObject() {
    }

    public DataObject(long serial) {
        mSerial = serial;
    }

    public long serial() {
        return mSerial;
    }

    /**
     * @return the event database table of this object
     */
    public abstract String getTableName();

    /**
     * Fills the object's fields from its table row.
     */
    protected abstract void do_hydrate();

    /**
     * @return the type of this object, such as "venue": its table name
     */
    public String getType() {
        return getTableName();
    }

    /**
     * @return the value of a column of this object's row, null when the column is empty or the
     * row does not exist
     */
    public String getString(String column) {
        hydrate();
        return mValues.get(column);
    }

    /**
     * @return the details display type of this object's details screen: its row's
     * details_display_type when it has one, else its type
     */
    public String getDetailsDisplayType() {
        final String type = getString("details_display_type");
        return TextUtils.isEmpty(type) ? getType() : type;
    }

    public String name() {
        return getString("name");
    }

    /**
     * @return true if this object is of the type, e.g. "venue"
     */
    public boolean isType(String type) {
        return getType().equals(type);
    }

    /**
     * @return true if this object's row is in the database
     */
    public boolean exist() {
        hydrate();
        return !mValues.isEmpty();
    }

    /**
     * @return this object's entry in the user's agenda (its reminder and calendar entry), or null
     * when it cannot be in the agenda
     */
    public com.selbero.azimov.interfaces.AgendaObj getAgendaObj() {
        return null;
    }

    /**
     * Fills a message template with this object's values: each "{:column:}" naming a column of its
     * row (or a key of the extra values) becomes that value; other tokens stay as they are, e.g.
     * "Welcome to {:name:}" gives "Welcome to Hall A".
     *
     * @param extraValues more values by token name, or null
     * @param urlEncode   true to URL-encode the values put in (for templates of links)
     */
    public String formatObjectValues(Context context, String template, Map<String, String> extraValues, boolean urlEncode) {
        if (template == null) {
            return null;
        }
        hydrate();
        final Matcher matcher = TEMPLATE_TOKEN.matcher(template);
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final String key = matcher.group(1);
            String value = extraValues != null && extraValues.containsKey(key) ? extraValues.get(key) : mValues.get(key);
            if (value == null && !mValues.containsKey(key)) {
                value = matcher.group();
            } else {
                value = value == null ? "" : value;
                if (urlEncode) {
                    value = Uri.encode(value);
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Opens the details screen of this object.
     */
    public void openDetails() {
        ReplaceInfoUtil.post(this);
    }

    /**
     * @return true if the event database table has no rows (or there is no open database)
     */
    public static boolean isTableEmpty(Context context, String table) {
        final SqliteDB db = Database.getDB();
        if (db == null) {
            return true;
        }
        final Cursor cursor = db.query("SELECT 1 FROM " + table + " LIMIT 1");
        if (cursor == null) {
            return true;
        }
        try {
            return !cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the row of this object once, then lets the subclass fill its fields.
     */
    private synchronized void hydrate() {
        if (mValues != null) {
            return;
        }
        mValues = new HashMap<>();
        final SqliteDB db = Database.getDB();
        // a table of an attached DB (such as the attendee DB's) is there only while it is attached
        if (db == null || (getTableName().contains(".") && !SqliteDB.fieldExists(db, getTableName(), "serial"))) {
            return;
        }
        final Cursor cursor = db.query("SELECT * FROM " + getTableName() + " WHERE serial = ?",
                new String[]{String.valueOf(mSerial)});
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    mValues.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            cursor.close();
        }
        do_hydrate();
    }
}
