package com.selbero.azimov.store;

import android.content.ContentValues;

import com.selbero.azimov.model.Comment;
import com.selbero.azimov.model.SocialMessage;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The comments of the private social network's messages (table social_comment); a comment the
 * user wrote stays unsynced until it is sent.
 */
public class SocialCommentStore {

    private static final String TABLE = "social_comment";
    private static final String COLUMNS = "uuid, parent_uuid, message, attendee_id, anonymous, visible, date";

    public SocialCommentStore() {
    }

    private SQLiteDatabase getDb() {
        return UserData.getInstance().getdb();
    }

    /**
     * Stores the comments the message came with, as synced.
     */
    public void saveComments(SocialMessage message) {
        for (Comment comment : message.getComments()) {
            saveComment(comment, true);
        }
    }

    /**
     * Stores a comment the user wrote; it is sent at the next sync.
     */
    public void addComment(Comment comment) {
        saveComment(comment, false);
    }

    private void saveComment(Comment comment, boolean synced) {
        ContentValues values = new ContentValues();
        values.put("uuid", comment.getUUID());
        values.put("parent_uuid", comment.getParentUUID());
        values.put("message", comment.getMessage());
        values.put("attendee_id", comment.getAttendeeId());
        values.put("anonymous", comment.isAnonymous());
        values.put("visible", comment.isVisible());
        values.put("synced", synced);
        values.put("date", DateUtil.getDatetimeAsUtcIsoString(comment.getDate()));
        getDb().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the visible comments of the message, oldest first
     */
    public List<Comment> getComments(String uuid) {
        return query("parent_uuid = ? AND visible = 1", uuid);
    }

    /**
     * @return the comments the user wrote that are not sent yet
     */
    public List<Comment> getUnSyncedComments() {
        return query("synced = ?", "0");
    }

    public void markSynced(String uuid) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        getDb().update(TABLE, values, "uuid = ?", new String[]{uuid});
    }

    private List<Comment> query(String selection, String arg) {
        List<Comment> comments = new ArrayList<>();
        Cursor cursor = getDb().rawQuery("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE " + selection
                + " ORDER BY date, uuid", new String[]{arg});
        while (cursor.moveToNext()) {
            comments.add(new Comment(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getLong(3), cursor.getInt(4) == 1, cursor.getInt(5) == 1,
                    DateUtil.datetime_from_utc(cursor.getString(6))));
        }
        cursor.close();
        return comments;
    }
}
