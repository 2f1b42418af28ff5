package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DataObjectUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The user's notes and star ratings on items (events, venues, attendees...), table NoteFavorites
 * of the user database: one row per pid, type and serial.
 */
public final class NoteFavorites {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "NoteFavorites";

    /**
     * The number of stars of a rating
     */
    private static final int RATING_STARS = 5;

    private NoteFavorites() {
    }

    /**
     * A note with its rating; a rating of -1 means the rating is not used.
     */
    public static class Note {
        public String text = "";
        public float rating;
        public long serial;
        public String type;
    }

    /**
     * @return the stored note of the item for the current pid, or null when there is none
     */
    public static Note loadNote(String type, long serial) {
        Note note = null;
        Cursor cursor = UserData.getInstance().getdb().rawQuery(
                "SELECT note, rating FROM " + TABLE_NAME + " WHERE pid = ? AND type = ? AND serial = ?",
                new String[]{Model.getPid(), type, String.valueOf(serial)});
        if (cursor.moveToFirst()) {
            note = new Note();
            note.text = cursor.isNull(0) ? "" : cursor.getString(0);
            note.rating = cursor.getFloat(1);
            note.serial = serial;
            note.type = type;
        }
        cursor.close();
        return note;
    }

    /**
     * Stores the note of the item, replacing the one before; it is marked as not yet synchronised.
     *
     * @param active 1 when the note has text, 0 when it is empty
     */
    public static void saveEditedNote(String type, long serial, String text, float rating, int active) {
        SQLiteDatabase db = UserData.getInstance().getdb();
        if (loadNote(type, serial) != null) {
            // the timestamp tells which of two edits is the newer one when notes are synchronised
            db.execSQL("UPDATE " + TABLE_NAME + " SET note = ?, rating = ?, active = ?, synchronised = 0, "
                            + "timestamp = CURRENT_TIMESTAMP WHERE pid = ? AND type = ? AND serial = ?",
                    new Object[]{text, rating, active, Model.getPid(), type, serial});
        } else {
            ContentValues values = new ContentValues();
            values.put("pid", Model.getPid());
            values.put("type", type);
            values.put("serial", serial);
            values.put("note", text);
            values.put("rating", rating);
            values.put("active", active);
            values.put("synchronised", 0);
            db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * @return the notes of the current pid not yet sent to the notes sync: _id, type, serial,
     * note, rating, active, timestamp (UTC "yyyy-MM-dd HH:mm:ss")
     */
    public static Cursor getUnSynchronised() {
        return UserData.getInstance().getdb().rawQuery(
                "SELECT _id, type, serial, note, rating, active, timestamp FROM " + TABLE_NAME
                        + " WHERE pid = ? AND synchronised = 0 ORDER BY _id",
                new String[]{Model.getPid()});
    }

    /**
     * Marks the notes with the given ids as sent to the notes sync.
     */
    public static void setSynchronised(List<Integer> ids) {
        SyncFavorite.setSynchronised(TABLE_NAME, "synchronised", ids);
    }

    /**
     * Writes a note the notes sync received, as synchronised, replacing the item's note.
     */
    public static void addSyncedNote(String type, long serial, String text, float rating, int active, String timestamp) {
        SQLiteDatabase db = UserData.getInstance().getdb();
        ContentValues values = new ContentValues();
        values.put("note", text);
        values.put("rating", rating);
        values.put("active", active);
        values.put("synchronised", 1);
        if (timestamp != null) {
            values.put("timestamp", timestamp);
        }
        String[] args = new String[]{Model.getPid(), type, String.valueOf(serial)};
        if (db.update(TABLE_NAME, values, "pid = ? AND type = ? AND serial = ?", args) == 0) {
            values.put("pid", Model.getPid());
            values.put("type", type);
            values.put("serial", serial);
            db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Shares one note (the item's name, rating and text) through the share chooser.
     */
    public static void exportNotes(FragmentActivity activity, Note note) {
        List<Note> notes = new ArrayList<>();
        notes.add(note);
        share(activity, notes);
    }

    /**
     * Shares all notes of the current pid that have a text or a rating, oldest first.
     */
    public static void exportAllNotes(FragmentActivity activity) {
        List<Note> notes = new ArrayList<>();
        Cursor cursor = UserData.getInstance().getdb().rawQuery(
                "SELECT type, serial, note, rating FROM " + TABLE_NAME
                        + " WHERE pid = ? AND (active >= 1 OR rating > 0) ORDER BY timestamp, _id",
                new String[]{Model.getPid()});
        while (cursor.moveToNext()) {
            Note note = new Note();
            note.type = cursor.getString(0);
            note.serial = cursor.getLong(1);
            note.text = cursor.isNull(2) ? "" : cursor.getString(2);
            note.rating = cursor.getFloat(3);
            notes.add(note);
        }
        cursor.close();
        share(activity, notes);
    }

    private static void share(FragmentActivity activity, List<Note> notes) {
        if (activity == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Note note : notes) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(getExportText(note));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.export_notes));
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.export_notes)));
    }

    /**
     * @return the item's name, the rating (unless it is -1, not used) and the text, one a line
     */
    private static String getExportText(Note note) {
        StringBuilder text = new StringBuilder();
        DataObject object = note.type == null ? null : DataObjectUtil.getObject(note.type, note.serial);
        String name = object != null ? object.name() : null;
        if (!TextUtils.isEmpty(name)) {
            text.append(name);
        }
        if (note.rating >= 0) {
            appendLine(text, "Rating: " + formatRating(note.rating) + "/" + RATING_STARS);
        }
        if (!TextUtils.isEmpty(note.text)) {
            appendLine(text, note.text);
        }
        return text.toString();
    }

    private static void appendLine(StringBuilder text, String line) {
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }

    /**
     * @return whole ratings without decimals ("4"), half stars with one ("3.5")
     */
    private static String formatRating(float rating) {
        return rating == (int) rating ? String.valueOf((int) rating) : String.valueOf(rating);
    }
}
