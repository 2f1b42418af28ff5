/*
 * Keeps the private social stream in step with the backend through one serialized sync run.
 * syncMessages marks a run as active, and uploadNextPicture uploads the local pictures of unsynced
 * messages one at a time. sendAndFetch then posts the pending messages, likes, comments and
 * deletions in a single request and stores the returned stream, and finish ends the run and calls
 * the waiting listeners. The like, comment and delete actions change the local stores first, post
 * SocialMessagesUpdated, then start a sync. mSyncing, mSyncAgain and mListeners are changed only
 * under the instance lock.
 */
package com.selbero.azimov.services;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Comment;
import com.selbero.azimov.model.SocialLikesStore;
import com.selbero.azimov.model.SocialMessage;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.SocialMessagesUpdated;
import com.selbero.azimov.pojo.ImageUploadRequestBuilder;
import com.selbero.azimov.pojo.Picture;
import com.selbero.azimov.store.SocialCommentStore;
import com.selbero.azimov.store.SocialMessageStore;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.PSNUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the private social network stream with the backend (EbApiEndpoint.psn_messages): the
 * pictures of new messages are uploaded first (ImageUploadRequestBuilder), then one request sends
 * the user's new messages, likes, comments and deletions and brings back the stream.
 *
 * Request: {messages: [{uuid, message, date, hash_tags, anonymous, picture, picture_big}],
 * likes: [{message_uuid, value}], comments: [{uuid, parent_uuid, message, date}], deleted: [uuid]}.
 * Answer (the sent messages come back in it, stored as synced): {messages: [{uuid, author_id, date, message, hash_tags, picture, picture_big, like_count,
 * comment_count, likes: [{attendee_id, user_name}], comments: [{uuid, parent_uuid, message,
 * attendee_id, anonymous, date}], anonymous, visible}]}, newest first.
 */
public class SocialMessageApi {

    private static final String TAG = "SocialMessageApi";

    private static SocialMessageApi sInstance;

    /**
     * True from the start of a run until finish; while it is set, further syncMessages calls only
     * set mSyncAgain.
     */
    private boolean mSyncing;
    /**
     * Folds any number of requests made during a run into a single follow-up run.
     */
    private boolean mSyncAgain;
    /**
     * Holds the listeners of every request since the last finish, including requests folded into a
     * follow-up. All of them get the current run's result.
     */
    private final List<OnFinishListener> mListeners = new ArrayList<>();

    /** The messages whose picture failed to upload in this sync; they wait for the next one */
    private final Set<String> mUploadFailed = new HashSet<>();

    public static synchronized SocialMessageApi getInstance() {
        if (sInstance == null) {
            sInstance = new SocialMessageApi();
        }
        return sInstance;
    }

    public void syncMessages() {
        syncMessages(null);
    }

    /**
     * Uploads what the user did and fetches the stream. A sync asked for while one runs runs after
     * it.
     *
     * @param listener told whether the stream was fetched, or null
     */
    public synchronized void syncMessages(@Nullable OnFinishListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
        // With no logged-in user nothing is sent, and finish tells every listener collected so far
        // false.
        if (!AttendeeApi.getInstance().isLoggedIn()) {
            finish(false);
            return;
        }
        if (mSyncing) {
            mSyncAgain = true;
            return;
        }
        mSyncing = true;
        // Clearing here lets a picture that failed in an earlier run be tried again in this one.
        mUploadFailed.clear();
        // The run continues asynchronously through the upload callbacks and then the request
        // listener, ending in finish.
        uploadNextPicture();
    }

    /**
     * The user likes, or no longer likes, the message.
     */
    public void likeMessage(String uuid, boolean like) {
        // The like is stored locally as unsynced and goes out with the next request. The bus event
        // lets screens show the change before the backend answers.
        SocialLikesStore.getInstance().setUserLike(uuid, like, AttendeeApi.getInstance().getProfile().getFullName());
        SocialMessageStore.getInstance().incVersion();
        BusProvider.post(new SocialMessagesUpdated());
        syncMessages();
    }

    /**
     * The user comments on the message.
     */
    public void commentMessage(String uuid, String text) {
        Attendee user = AttendeeApi.getInstance().getCurrentAttendee();
        // A new random uuid identifies the comment, and with no current attendee the author serial
        // is 0.
        new SocialCommentStore().addComment(new Comment(UUID.randomUUID().toString(), uuid, text,
                user != null ? user.serial() : 0, false, true, new Date()));
        SocialMessageStore.getInstance().incVersion();
        BusProvider.post(new SocialMessagesUpdated());
        syncMessages();
    }

    /**
     * The user deletes one of their messages: hidden at once, deleted on the backend by the sync.
     */
    public void deleteMessage(String uuid) {
        SocialMessageStore.getInstance().deleteMessage(uuid);
        BusProvider.post(new SocialMessagesUpdated());
        syncMessages();
    }

    /**
     * Uploads the picture of the next unsynced message that has a local one, then the next; once
     * none is left the messages are sent.
     */
    private void uploadNextPicture() {
        // The unsynced list is read again on every call. A message qualifies while it has a local
        // image path, has no uploaded picture yet, and has not failed in this run.
        for (final SocialMessage message : SocialMessageStore.getInstance().getUnSyncedMessages()) {
            if (message.getPicture() == null && !TextUtils.isEmpty(message.getImagePath())
                    && !mUploadFailed.contains(message.getUUID())) {
                // Only one upload is in flight at a time: the loop returns right after starting
                // it, and the callback resumes the scan.
                new ImageUploadRequestBuilder().UploadImage(new File(message.getImagePath()), message.getUUID(),
                        new ImageUploadRequestBuilder.ImageUploadListener() {
                            @Override
                            public void OnUploadSuccess(@Nullable Picture picture, @Nullable Picture pictureBig) {
                                // The message is stored again with the returned pictures, so
                                // sendAndFetch will send them and the next scan skips it.
                                SocialMessageStore.getInstance().saveMessage(withPictures(message, picture, pictureBig),
                                        false, false);
                                uploadNextPicture();
                            }

                            @Override
                            public void OnUploadFailed(String error) {
                                // Recording the failure stops the next scan from retrying this
                                // message in the same run; sendAndFetch then leaves it out.
                                mUploadFailed.add(message.getUUID());
                                uploadNextPicture();
                            }
                        });
                return;
            }
        }
        // Reached once no message still needs an upload, which includes the case where none needed
        // one.
        sendAndFetch();
    }

    /**
     * Copies every field of the message except the two pictures, and keeps the local image path.
     */
    private static SocialMessage withPictures(SocialMessage m, Picture picture, Picture pictureBig) {
        return new SocialMessage(m.getUUID(), m.getAuthor(), m.getDate(), m.getLikeCount(), m.getCommentCount(),
                picture, pictureBig, m.getMessage(), m.getLikes(), m.getComments(), m.isAnonymous(),
                m.getHashTags(), m.isVisible(), m.getImagePath());
    }

    private void sendAndFetch() {
        final SocialMessageStore store = SocialMessageStore.getInstance();
        final SocialCommentStore commentStore = new SocialCommentStore();
        // The likes, comment uuids and deletion ids are captured before sending, so only these are
        // marked synced on success. Changes made while the request is out stay unsynced for the
        // next run.
        final Map<String, Integer> sentLikes = SocialLikesStore.getInstance().getUnSyncedUserLikes();
        final List<String> sentComments = new ArrayList<>();
        final List<String> sentDeletes = store.getUserDeletedMessageIds();
        JSONObject body = new JSONObject();
        try {
            JSONArray messages = new JSONArray();
            for (SocialMessage message : store.getUnSyncedMessages()) {
                // A message whose picture is still not uploaded is held back for a later sync
                // instead of being sent without its picture.
                if (message.getPicture() == null && !TextUtils.isEmpty(message.getImagePath())) {
                    continue;
                }
                JSONObject json = new JSONObject()
                        .put("uuid", message.getUUID())
                        .put("message", message.getMessage())
                        .put("date", DateUtil.getDatetimeAsUtcIsoString(message.getDate()))
                        .put("hash_tags", new JSONArray(message.getHashTags()))
                        .put("anonymous", message.isAnonymous());
                if (message.getPicture() != null) {
                    json.put("picture", message.getPicture().toJSON());
                }
                if (message.getLargePicture() != null) {
                    json.put("picture_big", message.getLargePicture().toJSON());
                }
                messages.put(json);
            }
            JSONArray likes = new JSONArray();
            for (Map.Entry<String, Integer> like : sentLikes.entrySet()) {
                likes.put(new JSONObject().put("message_uuid", like.getKey()).put("value", like.getValue()));
            }
            JSONArray comments = new JSONArray();
            for (Comment comment : commentStore.getUnSyncedComments()) {
                comments.put(new JSONObject()
                        .put("uuid", comment.getUUID())
                        .put("parent_uuid", comment.getParentUUID())
                        .put("message", comment.getMessage())
                        .put("date", DateUtil.getDatetimeAsUtcIsoString(comment.getDate())));
                sentComments.add(comment.getUUID());
            }
            body.put("messages", messages).put("likes", likes).put("comments", comments)
                    .put("deleted", new JSONArray(sentDeletes));
        } catch (JSONException e) {
            // A JSON error is only logged, and the request is still sent with whatever body was
            // built, possibly an empty one.
            Log.e(TAG, "sendAndFetch", e);
        }

        EbApiRequest.with(EbApiEndpoint.psn_messages)
                .withJSONObject(body)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        // On failure nothing is marked synced, so the next sync sends the same
                        // items again.
                        if (success) {
                            for (String uuid : sentLikes.keySet()) {
                                SocialLikesStore.getInstance().markUserLikeSynced(uuid);
                            }
                            for (String uuid : sentComments) {
                                commentStore.markSynced(uuid);
                            }
                            for (String uuid : sentDeletes) {
                                store.markDeleteSynced(uuid);
                            }
                            // saveStream returns at once if the answer has no messages array.
                            saveStream(json.optJSONArray("messages"));
                        } else {
                            Log.w(TAG, "The stream could not be synced");
                        }
                        finish(success);
                    }
                })
                .startRequest();
    }

    /**
     * Stores the stream the backend sent; the user's likes and unlikes not sent yet stay as they
     * are.
     */
    private void saveStream(JSONArray messages) {
        if (messages == null) {
            return;
        }
        // This is read after the sent likes were marked synced, so it holds only likes changed
        // while the request was out.
        Map<String, Integer> pendingLikes = SocialLikesStore.getInstance().getUnSyncedUserLikes();
        List<SocialMessage> stream = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.optJSONObject(i);
            if (json != null) {
                SocialMessage message = fromJson(json);
                // A pending unlike (value 0) is carried onto the fresh copy, so the server's state
                // does not bring back a like the user removed. For example, pending {m1: 0} marks
                // m1 unliked, while pending {m1: 1} or no entry leaves it not unliked.
                message.setUserUnliked(Integer.valueOf(0).equals(pendingLikes.get(message.getUUID())));
                stream.add(message);
            }
        }
        SocialMessageStore.getInstance().saveMessages(stream, true, true);
        if (!stream.isEmpty()) {
            // The stream comes newest first, so the last element is the oldest message returned.
            PSNUtil.setTriggerMessage(null, stream.get(stream.size() - 1).getUUID());
        }
    }

    private static SocialMessage fromJson(JSONObject json) {
        String uuid = json.optString("uuid");
        // An author_id of 0, or a missing one, gives a message with no author attendee.
        long authorId = json.optLong("author_id", 0);
        List<SocialMessage.Like> likes = new ArrayList<>();
        JSONArray jLikes = json.optJSONArray("likes");
        for (int i = 0; jLikes != null && i < jLikes.length(); i++) {
            JSONObject like = jLikes.optJSONObject(i);
            likes.add(new SocialMessage.Like(like.optString("attendee_id"), like.optString("user_name")));
        }
        List<Comment> comments = new ArrayList<>();
        JSONArray jComments = json.optJSONArray("comments");
        for (int i = 0; jComments != null && i < jComments.length(); i++) {
            JSONObject comment = jComments.optJSONObject(i);
            // Each comment takes the enclosing message's uuid as its parent, not a parent_uuid
            // field from the answer.
            comments.add(new Comment(comment.optString("uuid"), uuid, comment.optString("message"),
                    comment.optLong("attendee_id"), comment.optBoolean("anonymous"), true,
                    DateUtil.datetime_from_utc(comment.optString("date"))));
        }
        List<String> hashTags = new ArrayList<>();
        JSONArray jTags = json.optJSONArray("hash_tags");
        for (int i = 0; jTags != null && i < jTags.length(); i++) {
            hashTags.add(jTags.optString(i));
        }
        JSONObject picture = json.optJSONObject("picture");
        JSONObject pictureBig = json.optJSONObject("picture_big");
        // visible defaults to true when absent, and the local image path is null for messages
        // built from the backend.
        return new SocialMessage(uuid, authorId > 0 ? new Attendee(authorId) : null,
                DateUtil.datetime_from_utc(json.optString("date")), json.optInt("like_count"),
                json.optInt("comment_count"), picture != null ? new Picture(picture) : null,
                pictureBig != null ? new Picture(pictureBig) : null, json.optString("message"), likes, comments,
                json.optBoolean("anonymous"), hashTags, json.optBoolean("visible", true), null);
    }

    private void finish(boolean success) {
        List<OnFinishListener> listeners;
        boolean again;
        synchronized (this) {
            // Listeners are copied and the state is reset together, so a listener that starts a
            // sync finds no run marked active.
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
            mSyncing = false;
            again = mSyncAgain;
            mSyncAgain = false;
        }
        for (OnFinishListener listener : listeners) {
            listener.onFinish(success);
        }
        if (again) {
            // The follow-up run starts with no listener of its own, because those who asked during
            // the previous run were already told that run's result.
            syncMessages();
        }
    }
}
