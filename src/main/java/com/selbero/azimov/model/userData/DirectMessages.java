package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.store.UserDataCursorLoader;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlQuery;

import java.util.Date;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The direct messages between the user and other attendees, in the user DB (table DirectMessages):
 * sent is 1 for the user's own messages; synchronised is 0 while a message of the user is not
 * sent yet, or while the read flag of a received one is not reported yet.
 */
public class DirectMessages {

    private static final String TABLE = "DirectMessages";

    private static SQLiteDatabase getDb() {
        return UserData.getInstance().getdb();
    }

    /**
     * The conversation with the attendee, oldest first: _id, message, sent, timestamp,
     * synchronised, read, other_attendee_serial.
     */
    public static Loader<Cursor> getDirectMessagesByAttendee(Context context, int otherAttendeeSerial) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT _id, message, sent, timestamp, synchronised, read, other_attendee_serial FROM " + TABLE
                + " WHERE pid = ? AND other_attendee_serial = ? ORDER BY timestamp, _id");
        query.sqlArgsAppend(Model.getPid());
        query.sqlArgsAppend(String.valueOf(otherAttendeeSerial));
        return new UserDataCursorLoader(context, query);
    }

    /**
     * One row per conversation, the latest first: _id (the other attendee's serial), message
     * (the latest), timestamp, unread (the count of received messages not read).
     */
    public static Loader<Cursor> getConversations(Context context) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT other_attendee_serial AS _id, message, MAX(timestamp) AS timestamp,"
                + " SUM(CASE WHEN sent = 0 AND read = 0 THEN 1 ELSE 0 END) AS unread FROM " + TABLE
                + " WHERE pid = ? GROUP BY other_attendee_serial ORDER BY MAX(timestamp) DESC, MAX(_id) DESC");
        query.sqlArgsAppend(Model.getPid());
        return new UserDataCursorLoader(context, query);
    }

    /**
     * Stores a message the user writes to the attendee, and sends it.
     */
    public static void addDirectMessageSentFromUser(Context context, int otherAttendeeSerial, String text) {
        ContentValues values = new ContentValues();
        values.put("other_attendee_serial", otherAttendeeSerial);
        values.put("sent", 1);
        values.put("pid", Model.getPid());
        values.put("message", text);
        values.put("timestamp", DateUtil.getDatetimeAsUtcIsoString(new Date()));
        values.put("synchronised", 0);
        values.put("read", 0);
        values.put("uuid", UUID.randomUUID().toString());
        getDb().insert(TABLE, null, values);
        AttendeeMessagingApi.getInstance().syncDirectMessages(context);
    }

    /**
     * The user's messages not sent yet: uuid, other_attendee_serial, message, timestamp.
     */
    public static Cursor getPendingMessages() {
        return getDb().rawQuery("SELECT uuid, other_attendee_serial, message, timestamp FROM " + TABLE
                + " WHERE pid = ? AND sent = 1 AND synchronised = 0", new String[]{Model.getPid()});
    }

    /**
     * The received messages read here whose read flag is not reported yet: uuid.
     */
    public static Cursor getPendingReadFlags() {
        return getDb().rawQuery("SELECT uuid FROM " + TABLE
                + " WHERE pid = ? AND sent = 0 AND read = 1 AND synchronised = 0", new String[]{Model.getPid()});
    }

    public static void setSynchronised(String uuid) {
        ContentValues values = new ContentValues();
        values.put("synchronised", 1);
        getDb().update(TABLE, values, "uuid = ?", new String[]{uuid});
    }

    /**
     * Marks the received messages of the conversation read; the flags are reported at the next
     * sync.
     *
     * @return the number of messages newly read
     */
    public static int flagConversationAsRead(int otherAttendeeSerial) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("synchronised", 0);
        return getDb().update(TABLE, values, "pid = ? AND other_attendee_serial = ? AND sent = 0 AND read = 0",
                new String[]{Model.getPid(), String.valueOf(otherAttendeeSerial)});
    }

    /**
     * Stores a message the backend sent: a new one is added, a known one takes its read flag.
     *
     * @return true when something changed
     */
    public static boolean saveSyncedMessage(String uuid, int otherAttendeeSerial, boolean sent, String message,
                                            String timestamp, boolean read) {
        Cursor cursor = getDb().rawQuery("SELECT read FROM " + TABLE + " WHERE uuid = ?", new String[]{uuid});
        Integer knownRead = cursor.moveToFirst() ? cursor.getInt(0) : null;
        cursor.close();
        if (knownRead == null) {
            ContentValues values = new ContentValues();
            values.put("other_attendee_serial", otherAttendeeSerial);
            values.put("sent", sent ? 1 : 0);
            values.put("pid", Model.getPid());
            values.put("message", message);
            values.put("timestamp", timestamp);
            values.put("synchronised", 1);
            values.put("read", read ? 1 : 0);
            values.put("uuid", uuid);
            getDb().insert(TABLE, null, values);
            return true;
        }
        if (read && knownRead == 0) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            getDb().update(TABLE, values, "uuid = ?", new String[]{uuid});
            return true;
        }
        return false;
    }
}
