package com.selbero.azimov.services;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.Settings;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an attendee's data extension (extra profile fields) from the backend's attendee_data
 * endpoint into the user DB (aux_attendee_data), where the attendee's data extension sections
 * read it. Used when the guide keeps attendee extra fields on the web rather than in its DB.
 */
public class AuxAttendeeSyncApi {

    private static final String TABLE_NAME = "aux_attendee_data";

    /**
     * Posted on the bus when an attendee's data is stored
     */
    public static class OnAttendeeDataLoaded {
        public final String mSerial;

        public OnAttendeeDataLoaded(String serial) {
            mSerial = serial;
        }
    }

    private final String mSerial;

    /**
     * @param serial the attendee's serial
     */
    public AuxAttendeeSyncApi(String serial) {
        mSerial = serial;
    }

    /**
     * @return true when attendee data extensions come from the web (setting
     * CONFIG_attendee_data_extension_from_web)
     */
    public static boolean isDataExtensionFromWeb() {
        return Settings.getBoolean("CONFIG_attendee_data_extension_from_web", false);
    }

    /**
     * Requests the attendee's fields; when they come, they replace the stored ones and
     * OnAttendeeDataLoaded is posted.
     */
    public void loadAttendee() {
        final JSONObject body = new JSONObject();
        try {
            body.put("attendee_serial", mSerial);
        } catch (JSONException e) {
            // never for a string
        }
        EbApiRequest.with(EbApiEndpoint.attendee_data)
                .withJSONObject(body)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        if (success) {
                            store(json.optJSONArray("data"));
                            BusProvider.post(new OnAttendeeDataLoaded(mSerial));
                        }
                    }
                })
                .startRequest();
    }

    private void store(JSONArray fields) {
        final SQLiteDatabase db = UserData.getInstance().getdb();
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, "serial_ref = ?", new String[]{mSerial});
            for (int i = 0; fields != null && i < fields.length(); i++) {
                final JSONObject field = fields.optJSONObject(i);
                if (field == null || field.optString("key").isEmpty()) {
                    continue;
                }
                final ContentValues values = new ContentValues();
                values.put("table_name", "attendee");
                values.put("serial_ref", mSerial);
                values.put("key", field.optString("key"));
                for (String column : new String[]{"title", "subtitle", "value", "link", "picture_url", "grouping"}) {
                    if (!field.isNull(column)) {
                        values.put(column, field.optString(column));
                    }
                }
                values.put("sort_order", field.optInt("sort_order", i));
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @param key a field key or group of fields
     * @return the stored fields of the attendee with that key or grouping: title, subtitle, value,
     * link, in their order
     */
    public static Cursor getAttendeeData(String serial, String key) {
        return UserData.getInstance().getdb().rawQuery("SELECT title, subtitle, value, link FROM " + TABLE_NAME
                + " WHERE serial_ref = ? AND (key = ? OR grouping = ?) ORDER BY sort_order, serial",
                new String[]{serial, key, key});
    }
}
