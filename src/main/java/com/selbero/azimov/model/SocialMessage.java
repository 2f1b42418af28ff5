package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Picture;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A message of the private social network stream: its author, text, hashtags, pictures, likes and
 * comments.
 */
public class SocialMessage {

    private final String mUUID;
    private final Attendee mAuthor;
    private final Date mDate;
    private final int mLikeCount;
    private final int mCommentCount;
    private final Picture mPicture;
    private final Picture mLargePicture;
    private final String mMessage;
    private final List<Like> mLikes;
    private final List<Comment> mComments;
    private final boolean mAnonymous;
    private final List<String> mHashTags;
    private final boolean mVisible;
    private final String mImagePath;

    /**
     * True when the user took back a like the given likes may still hold
     */
    private boolean mUserUnliked;

    /**
     * A like of a message: who likes it
     */
    public static class Like {
        private final String mAttendeeUUID;
        private final String mUserName;

        public Like(String attendeeUUID, String userName) {
            mAttendeeUUID = attendeeUUID;
            mUserName = userName;
        }

        public String getAttendeeUUID() {
            return mAttendeeUUID;
        }

        public String getUserName() {
            return mUserName;
        }
    }

    /**
     * @param author    the author, or null for an anonymous message
     * @param likes     the likes, or null for none
     * @param comments  the comments, or null for none
     * @param hashTags  the tags, without their '#', or null for none
     * @param imagePath the local file of a picture not yet uploaded, or null
     */
    public SocialMessage(String uuid, Attendee author, Date date, int likeCount, int commentCount, Picture picture,
                         Picture largePicture, String message, List<Like> likes, List<Comment> comments,
                         boolean anonymous, List<String> hashTags, boolean visible, String imagePath) {
        mUUID = uuid;
        mAuthor = author;
        mDate = date;
        mLikeCount = likeCount;
        mCommentCount = commentCount;
        mPicture = picture;
        mLargePicture = largePicture;
        mMessage = message;
        mLikes = likes != null ? likes : new ArrayList<Like>();
        mComments = comments != null ? comments : new ArrayList<Comment>();
        mAnonymous = anonymous;
        mHashTags = hashTags != null ? hashTags : new ArrayList<String>();
        mVisible = visible;
        mImagePath = imagePath;
    }

    public String getUUID() {
        return mUUID;
    }

    public Attendee getAuthor() {
        return mAuthor;
    }

    /**
     * @return the author's serial, or null without an author
     */
    public Long getAuthorId() {
        return mAuthor != null ? mAuthor.serial() : null;
    }

    /**
     * @return true when the message has a known author (not anonymous)
     */
    public boolean isAuthorExist() {
        return mAuthor != null && mAuthor.serial() > 0;
    }

    public Date getDate() {
        return mDate;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public Picture getPicture() {
        return mPicture;
    }

    public Picture getLargePicture() {
        return mLargePicture;
    }

    public String getMessage() {
        return mMessage;
    }

    public List<Like> getLikes() {
        return mLikes;
    }

    public List<Comment> getComments() {
        return mComments;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    public List<String> getHashTags() {
        return mHashTags;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public boolean isUserUnliked() {
        return mUserUnliked;
    }

    public void setUserUnliked(boolean userUnliked) {
        mUserUnliked = userUnliked;
    }
}
