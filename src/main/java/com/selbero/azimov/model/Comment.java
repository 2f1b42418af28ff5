/*
 * Holds one comment as fixed values: its own id, the id of the message it answers, its text, its
 * author's serial, two flags and its time. Every field is final and set only in the constructor;
 * the class merely hands them back.
 */
package com.selbero.azimov.model;

import java.util.Date;

/**
 * A comment on a message of the private social network stream.
 */
public class Comment {

    private final String mUUID;
    private final String mParentUUID;
    private final String mMessage;
    private final long mAttendeeId;
    private final boolean mAnonymous;
    private final boolean mVisible;
    /**
     * The constructor keeps the caller's Date object itself, so later changes made to that object
     * also change this comment's date.
     */
    private final Date mDate;

    /**
     * @param parentUUID the message commented on
     * @param attendeeId the author's serial, 0 when unknown
     */
    public Comment(String uuid, String parentUUID, String message, long attendeeId, boolean anonymous,
                   boolean visible, Date date) {
        mUUID = uuid;
        mParentUUID = parentUUID;
        mMessage = message;
        mAttendeeId = attendeeId;
        mAnonymous = anonymous;
        mVisible = visible;
        mDate = date;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getParentUUID() {
        return mParentUUID;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getAttendeeId() {
        return mAttendeeId;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Hands out the stored Date object itself, so changing the returned value also changes this
     * comment's date.
     */
    public Date getDate() {
        return mDate;
    }
}
