package com.selbero.azimov.model;

import android.content.ContentValues;

import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The likes of the private social network's messages (table social_likes), and the user's own
 * likes and unlikes waiting to be sent (table user_likes).
 */
public class SocialLikesStore {

    private static final String TABLE_LIKES = "social_likes";
    private static final String TABLE_USER_LIKES = "user_likes";

    private static SocialLikesStore sInstance;

    public static synchronized SocialLikesStore getInstance() {
        if (sInstance == null) {
            sInstance = new SocialLikesStore();
        }
        return sInstance;
    }

    private SQLiteDatabase getDb() {
        return UserData.getInstance().getdb();
    }

    /**
     * Replaces the likes of the message by the given ones.
     *
     * @param likes the likes, or null to leave the stored ones
     */
    public void saveLikes(List<SocialMessage.Like> likes, String uuid) {
        if (likes == null) {
            return;
        }
        getDb().delete(TABLE_LIKES, "message_uuid = ?", new String[]{uuid});
        for (SocialMessage.Like like : likes) {
            putLike(uuid, like.getAttendeeUUID(), like.getUserName());
        }
    }

    private void putLike(String uuid, String attendeeUUID, String userName) {
        ContentValues values = new ContentValues();
        values.put("message_uuid", uuid);
        values.put("attendee_uuid", attendeeUUID);
        values.put("user_name", userName);
        getDb().insertWithOnConflict(TABLE_LIKES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes the logged-in user from the likes of the message.
     */
    public void removeUserFromLikes(String uuid) {
        String user = currentUserId();
        if (user != null) {
            getDb().delete(TABLE_LIKES, "message_uuid = ? AND attendee_uuid = ?", new String[]{uuid, user});
        }
    }

    public List<SocialMessage.Like> getLikes(String uuid) {
        List<SocialMessage.Like> likes = new ArrayList<>();
        Cursor cursor = getDb().rawQuery("SELECT attendee_uuid, user_name FROM " + TABLE_LIKES
                + " WHERE message_uuid = ? ORDER BY user_name", new String[]{uuid});
        while (cursor.moveToNext()) {
            likes.add(new SocialMessage.Like(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return likes;
    }

    /**
     * @return true when the logged-in user likes the message
     */
    public boolean isLikedByUser(String uuid) {
        String user = currentUserId();
        if (user == null) {
            return false;
        }
        Cursor cursor = getDb().rawQuery("SELECT 1 FROM " + TABLE_LIKES + " WHERE message_uuid = ? AND attendee_uuid = ?",
                new String[]{uuid, user});
        boolean liked = cursor.moveToFirst();
        cursor.close();
        return liked;
    }

    /**
     * The user likes or no longer likes the message: shown at once, sent at the next sync.
     *
     * @param userName the name shown for the user's like
     */
    public void setUserLike(String uuid, boolean like, String userName) {
        ContentValues values = new ContentValues();
        values.put("message_uuid", uuid);
        values.put("value", like ? 1 : 0);
        values.put("synced", 0);
        getDb().insertWithOnConflict(TABLE_USER_LIKES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (like) {
            putLike(uuid, currentUserId(), userName);
        } else {
            removeUserFromLikes(uuid);
        }
    }

    /**
     * @return the user's likes (1) and unlikes (0) not yet sent, by message uuid
     */
    public Map<String, Integer> getUnSyncedUserLikes() {
        Map<String, Integer> likes = new LinkedHashMap<>();
        Cursor cursor = getDb().rawQuery("SELECT message_uuid, value FROM " + TABLE_USER_LIKES + " WHERE synced = 0", null);
        while (cursor.moveToNext()) {
            likes.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        return likes;
    }

    public void markUserLikeSynced(String uuid) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        getDb().update(TABLE_USER_LIKES, values, "message_uuid = ?", new String[]{uuid});
    }

    /**
     * @return the logged-in attendee's serial as the likes store it, or null
     */
    private static String currentUserId() {
        Attendee user = AttendeeApi.getInstance().getCurrentAttendee();
        return user != null ? String.valueOf(user.serial()) : null;
    }
}
