/*
 * Stores social messages in the SQLCipher database from UserData and reads them back as
 * SocialMessage objects. A save writes the message row, hands its comments, hashtags and likes to
 * their own stores, and records a sync flag in a separate table. A read rebuilds the message from
 * its row and loads those related lists by uuid. Deletion is soft: the uuid goes into the deleted
 * table, and getMessage and getMessages leave it out with a left join. A static version counter,
 * raised under a lock on changes, gives callers a number to compare, and batch saves can post a
 * bus event on the UI thread.
 */
package com.selbero.azimov.store;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Comment;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.SocialLikesStore;
import com.selbero.azimov.model.SocialMessage;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.otto.SocialMessagesUpdated;
import com.selbero.azimov.pojo.Picture;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.PSNUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Social message store
 */
public class SocialMessageStore {

    private static final String TAG = SocialMessageStore.class.getName();

    /**
     * Joins use these names without table prefixes, so each name must be unique across the joined
     * tables. synced appears in both messages_sync and deleted, but those two are never joined
     * together.
     */
    private static final String COL_UUID = "uuid";
    private static final String COL_AUTHOR_ID = "author_id";
    private static final String COL_DATE = "date";
    private static final String COL_LIKE_COUNT = "like_count";
    private static final String COL_COMMENT_COUNT = "comment_count";
    private static final String COL_SMALL_IMAGE_URL = "small_image_url";
    private static final String COL_LARGE_IMAGE_URL = "large_image_url";
    private static final String COL_IMAGE_PATH = "image_path";
    private static final String COL_MESSAGE = "message";
    private static final String COL_ANONYMOUS = "anonymous";
    private static final String COL_VISIBLE = "visible";
    private static final String COL_DELETED_SERIAL = "deleted_serial";
    private static final String COL_MESSAGE_UUID = "message_uuid";
    private static final String COL_SYNCED = "synced";

    /**
     * Cursor positions for rows selected with getColumns. They follow that array's order, not the
     * CREATE TABLE order, so both must change together; for example the small image is position 5
     * and the large image is 8.
     */
    private static final int POS_COL_UUID = 0;
    private static final int POS_COL_AUTHOR_ID = 1;
    private static final int POS_COL_DATE = 2;
    private static final int POS_COL_LIKE_COUNT = 3;
    private static final int POS_COL_COMMENT_COUNT = 4;
    private static final int POS_COL_SMALL_IMAGE_URL = 5;
    private static final int POS_COL_MESSAGE = 6;
    private static final int POS_COL_ANONYMOUS = 7;
    private static final int POS_COL_LARGE_IMAGE_URL = 8;
    private static final int POS_COL_VISIBLE = 9;
    private static final int POS_COL_IMAGE_PATH = 10;

    public static final String TABLE_MESSAGES = "social_messages";

    /**
     * The table holding the sync state of messages
     */
    public static final String TABLE_MESSAGES_SYNC = "messages_sync";

    /**
     * anonymous and visible are stored as INTEGER, and reads treat only 1 as true.
     */
    public static final String CREATE_MESSAGE_TABLE = "CREATE TABLE " + TABLE_MESSAGES + " (" +
            COL_UUID + " TEXT PRIMARY KEY  NOT NULL , " +
            COL_AUTHOR_ID + " TEXT, " +
            COL_DATE + " DATETIME, " +
            COL_LIKE_COUNT + " INTEGER, " +
            COL_COMMENT_COUNT + " INTEGER, " +
            COL_LARGE_IMAGE_URL + " TEXT, " +
            COL_SMALL_IMAGE_URL + " TEXT, " +
            COL_IMAGE_PATH+ " TEXT, " +
            COL_ANONYMOUS + " INTEGER, " +
            COL_VISIBLE + " INTEGER, " +
            COL_MESSAGE + " TEXT)";

    public static final String CREATE_MESSAGE_SYNC_TABLE = "CREATE TABLE " + TABLE_MESSAGES_SYNC + " (" +
            COL_MESSAGE_UUID + " TEXT PRIMARY KEY  NOT NULL," +
            COL_SYNCED + " INTEGER DEFAULT (0) )";

    public static final String TABLE_DELETED = "deleted";
    public static final String CREATE_DELETED_TABLE = "CREATE TABLE " + TABLE_DELETED + " (" +
            COL_DELETED_SERIAL + " TEXT PRIMARY KEY NOT NULL, " +
            COL_SYNCED + " INTEGER DEFAULT (0) )";

    /**
     * String forms are used because the selection arguments passed to rawQuery and query are
     * strings.
     */
    private static final String VISIBLE = "1";
    private static final String SYNCED = "1";
    private static final String UNSYNCED = "0";

    //////////////////////////////////////////////////////////////////

    private static int sVersion = 0;
    /**
     * Guards sVersion. The counter is static, so every store instance shares it, including the new
     * one each getInstance call returns.
     */
    private static final Object sLock = new Object();

    /**
     * A filter kept per instance; null or empty means getMessages does no hashtag filtering.
     */
    private String mTagFilter = null;

    private final SocialCommentStore mCommentStore = new SocialCommentStore();
    private final SocialHashTagStore mHashTagStore = new SocialHashTagStore();

    private String[] getColumns() {
        return new String[]{
                COL_UUID,
                COL_AUTHOR_ID,
                COL_DATE,
                COL_LIKE_COUNT,
                COL_COMMENT_COUNT,
                COL_SMALL_IMAGE_URL,
                COL_MESSAGE,
                COL_ANONYMOUS,
                COL_LARGE_IMAGE_URL,
                COL_VISIBLE ,
                COL_IMAGE_PATH
        };
    }

    /**
     * Goes through the batch path, so the version bump and bus event apply to a single save too.
     */
    public void saveMessage(SocialMessage socialMessage, boolean triggerBusEvent, boolean synced) {
        ArrayList<SocialMessage> messages = new ArrayList<>();
        messages.add(socialMessage);
        // Update the store
        saveMessages(messages, triggerBusEvent, synced);
    }

    public void saveMessages(List<SocialMessage> socialMessageList, boolean triggerBusEvent, boolean synced) {

        // Each message is written and its sync flag recorded before the next one. No transaction
        // wraps the loop, so an exception partway leaves the earlier messages saved.
        for(int i = 0; i < socialMessageList.size(); i++) {
            SocialMessage currentMessage = socialMessageList.get(i);
            saveMessage(currentMessage);
            setMessageSynced(currentMessage.getUUID(), synced);
        }

        // An empty list neither raises the version nor posts an event. The event is posted through
        // Util.runOnUiThread.
        if (triggerBusEvent && socialMessageList.size() > 0) {
            synchronized (sLock) {
                sVersion++;
            }
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BusProvider.post(new SocialMessagesUpdated());
                }
            });
        }
    }

    private void setMessageSynced(String uuid, boolean synced) {
        ContentValues cv = new ContentValues();
        cv.put(COL_MESSAGE_UUID, uuid);
        cv.put(COL_SYNCED, synced ? SYNCED : UNSYNCED);
        // CONFLICT_REPLACE overwrites any earlier flag: re-saving a synced message with synced
        // false marks it pending again.
        getDb().insertWithOnConflict(TABLE_MESSAGES_SYNC, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void incVersion() {
        synchronized (sLock) {
            sVersion++;
        }
    }

    public int getVersion() {
        synchronized (sLock) {
            return sVersion;
        }
    }

    private void saveMessage(SocialMessage socialMessage) {
        // Save message details
        ContentValues values = createMessageContentValues(socialMessage);
        // Replace on the uuid primary key keeps one row per message, holding the values from the
        // latest save.
        getDb().insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Save comments of current message
        mCommentStore.saveComments(socialMessage);
        // Add available hashtags to the DB for current message.
        mHashTagStore.saveHashTags(socialMessage.getHashTags(), socialMessage.getUUID());
        // Add available likes to the DB for current message.
        SocialLikesStore.getInstance().saveLikes(socialMessage.getLikes(), socialMessage.getUUID());

        // Must follow saveLikes, so the user's own like is removed after the likes are stored
        // whenever the message marks it as unliked.
        if (socialMessage.isUserUnliked()) {
            SocialLikesStore.getInstance().removeUserFromLikes(socialMessage.getUUID());
        }
    }

    private ContentValues createMessageContentValues(@NonNull SocialMessage socialMessage) {
        ContentValues values = new ContentValues();
        values.put(COL_UUID, socialMessage.getUUID());
        values.put(COL_AUTHOR_ID, socialMessage.getAuthorId());
        // Stored as UTC ISO text, which createMessageFromCursor parses back with
        // DateUtil.datetime_from_utc.
        values.put(COL_DATE, DateUtil.getDatetimeAsUtcIsoString(socialMessage.getDate()));
        values.put(COL_COMMENT_COUNT, socialMessage.getCommentCount());
        values.put(COL_LIKE_COUNT, socialMessage.getLikeCount());
        Picture pic = socialMessage.getPicture();
        // With no picture the column is left out. Because REPLACE rewrites the whole row, the
        // column ends up null and reads back as no picture.
        if( pic != null ) {
            values.put(COL_SMALL_IMAGE_URL, pic.toJSON().toString());
        }
        Picture largePic = socialMessage.getLargePicture();
        if( largePic != null ) {
            values.put(COL_LARGE_IMAGE_URL, largePic.toJSON().toString());
        }
        values.put(COL_MESSAGE, socialMessage.getMessage());
        values.put(COL_ANONYMOUS, socialMessage.isAnonymous());
        values.put(COL_VISIBLE, socialMessage.isVisible());
        values.put(COL_IMAGE_PATH, socialMessage.getImagePath());
        return values;
    }

    @Nullable
    public SocialMessage getMessage(String uuid) {
        // Returns only a visible message that is absent from the deleted table; otherwise the
        // result is null.
        String selection = COL_VISIBLE + " = ? AND " + COL_UUID + " = ? ";

        // The LEFT JOIN keeps every message row and fills deleted_serial only for deleted ones, so
        // the IS NULL test drops soft-deleted messages.
        Cursor cursor = getDb().rawQuery(
                "SELECT " + columnsAsCSV() + " FROM " + TABLE_MESSAGES
                + " LEFT JOIN " + TABLE_DELETED + " ON " + COL_DELETED_SERIAL + " = " + COL_UUID
                + " WHERE " + selection + " AND " + COL_DELETED_SERIAL + " IS NULL",
                new String[]{VISIBLE, uuid}
        );

        SocialMessage socialMessage = null;

        if(cursor.moveToFirst()) {
            socialMessage = createMessageFromCursor(cursor);
        }

        cursor.close();

        return socialMessage;
    }

    @NonNull
    private SocialMessage createMessageFromCursor(Cursor c) {
        String uuid = c.getString(POS_COL_UUID);

        int authorId = c.getInt(POS_COL_AUTHOR_ID);
        String postDateUtc = c.getString(POS_COL_DATE);
        // Only the author id is read from the row; the Attendee is built from that id alone.
        Attendee author = new Attendee(authorId);
        Date postDate = DateUtil.datetime_from_utc(postDateUtc);
        int likeCount = c.getInt(POS_COL_LIKE_COUNT);
        String message = c.getString(POS_COL_MESSAGE);

        Picture picture = null;
        String imageUrl = c.getString(POS_COL_SMALL_IMAGE_URL);
        // The column holds the JSON written by createMessageContentValues. Unparsable JSON is
        // logged and leaves the picture null instead of failing the read.
        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                JSONObject imageJSON = new JSONObject(imageUrl);
                picture = new Picture(imageJSON);
            } catch (JSONException e) {
                Log.e(TAG, "Error creating picture json from db", e);
            }
        }

        Picture largePicture = null;
        String largeImageUrl = c.getString(POS_COL_LARGE_IMAGE_URL);
        if (!TextUtils.isEmpty(largeImageUrl)) {
            try {
                JSONObject imageJSON = new JSONObject(largeImageUrl);
                largePicture = new Picture(imageJSON);
            } catch (JSONException e) {
                Log.e(TAG, "Error creating large picture json from db", e);
            }
        }

        int commentCount = c.getInt(POS_COL_COMMENT_COUNT);
        boolean anonymous = c.getInt(POS_COL_ANONYMOUS) == 1;
        // Each row leads to three further lookups by uuid, in the comment, hashtag and like
        // stores.
        List<Comment> comments = mCommentStore.getComments(uuid);
        List<String> hashTags =  mHashTagStore.getHashTags(uuid);
        List<SocialMessage.Like> likes = SocialLikesStore.getInstance().getLikes(uuid);
        boolean visible = c.getInt(POS_COL_VISIBLE) == 1;
        String imagePath = c.getString(POS_COL_IMAGE_PATH);

        return new SocialMessage(uuid, author, postDate, likeCount, commentCount, picture, largePicture, message, likes,
                comments, anonymous, hashTags, visible, imagePath);
    }

    private SQLiteDatabase getDb() {
        return UserData.getInstance().getdb();
    }

    public List<SocialMessage> getMessages() {
        List<SocialMessage> messages = new ArrayList<>();
        String selection = COL_VISIBLE + " = ? ";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(VISIBLE);

        // Get message uuid depending on the filtered tag
        if (!TextUtils.isEmpty(mTagFilter)) {
            // Adds one placeholder and one argument per matching uuid. For example, uuids a and b
            // give "visible = ? AND uuid in(?,?)" with the arguments 1, a, b.
            List<String> uuids = mHashTagStore.getMessageUUIDSWith(mTagFilter);
            StringBuilder placeholders = new StringBuilder();
            for (String uuid : uuids) {
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                selectionArgs.add(uuid);
            }
            selection = selection + " AND " + COL_UUID + " in(" + placeholders.toString() + ")";
        }

        Cursor cursor = getDb().rawQuery(
                "SELECT " + columnsAsCSV() + " FROM " + TABLE_MESSAGES
                        + " LEFT JOIN " + TABLE_DELETED + " ON " + COL_DELETED_SERIAL + " = " + COL_UUID
                        + " WHERE " + selection + " AND " + COL_DELETED_SERIAL + " IS NULL ORDER BY " + COL_DATE + " DESC",
                selectionArgs.toArray(new String[selectionArgs.size()])
        );

        // When this flag is false, only messages whose isAuthorExist is true are listed.
        Boolean showAnonymousMessages = CONFIG.psnShowAnonymousMessages();
        String lastVisibleMessageUUID = null;

        while (cursor.moveToNext()) {
            SocialMessage message = createMessageFromCursor(cursor);

            // If message is from anonymous user and the flag that shows anonymous message is false then skip the current message.
            if (showAnonymousMessages || message.isAuthorExist()) {
                messages.add(message);
                // Save the last visible message in order to display it on the trigger message cell
                lastVisibleMessageUUID = message.getUUID();
            } else {
                // Results come newest first. When a skipped message is a trigger for this filter,
                // Prefs stores the uuid of the last listed message before it, which is the nearest
                // newer listed message.
                if (lastVisibleMessageUUID != null && PSNUtil.isTriggerMessage(mTagFilter, message.getUUID())) {
                    Prefs.getInstance().put(PSNUtil.getLastMessageKey(mTagFilter), lastVisibleMessageUUID);
                }
            }
        }

        cursor.close();

        return messages;
    }

    /**
     * Soft delete: the row stays in social_messages, and the uuid goes into the deleted table with
     * synced defaulting to 0. getUserDeletedMessageIds returns it until markDeleteSynced runs. The
     * version is raised, but no bus event is posted.
     */
    public void deleteMessage(String uuid) {
        ContentValues values = new ContentValues();
        values.put(COL_DELETED_SERIAL, uuid);
        getDb().insert(TABLE_DELETED, null, values);
        incVersion();
    }

    public List<String> getUserDeletedMessageIds() {
        // Lists only deletes still waiting to be synced, those with synced 0.
        android.database.Cursor cs =
                getDb().query(TABLE_DELETED, new String[]{COL_DELETED_SERIAL}, COL_SYNCED + " = ?",
                        new String[]{UNSYNCED}, null, null, null);

        List<String> ids = new ArrayList<String>();

        while (cs.moveToNext()) {
            ids.add(cs.getString(0));
        }

        cs.close();

        return ids;
    }

    private String columnsAsCSV() {
        return TextUtils.join(",", getColumns());
    }

    /**
     * Set a filter to display only specified messages containing the tag
     * @param tag The hashtag to filter
     */
    public void setTagFilter(String tag) {
        this.mTagFilter = tag;
    }

    /**
     * Mark a deleted message as synced
     * @param uuid The uuid of the deleted message
     */
    public void markDeleteSynced(String uuid) {
        ContentValues val = new ContentValues();
        // Sets synced to 1, the same value as SYNCED; a uuid not in the table updates no rows.
        val.put(COL_SYNCED, 1);
        getDb().update(TABLE_DELETED, val,COL_DELETED_SERIAL + " = ?", new String[]{uuid});
    }

    public static SocialMessageStore getInstance() {
        // Returns a new store on each call, so a tag filter set on one instance is not seen by
        // another, while the version counter is shared.
        return new SocialMessageStore();
    }

    public List<SocialMessage> getUnSyncedMessages() {

        List<SocialMessage> messages = new ArrayList<>();

        // Inner join, so messages with no sync row are not returned. Deleted and hidden messages
        // are not filtered out here.
        Cursor cursor = getDb().rawQuery(
                "SELECT " + columnsAsCSV() + " FROM " + TABLE_MESSAGES + " JOIN " + TABLE_MESSAGES_SYNC + " ON " + COL_MESSAGE_UUID + " = " + COL_UUID
                        + " WHERE " + COL_SYNCED + " = ? ",
                new String[]{UNSYNCED}
        );

        while (cursor.moveToNext()) {
            SocialMessage message = createMessageFromCursor(cursor);
            messages.add(message);
        }

        cursor.close();

        return messages;

    }

}
