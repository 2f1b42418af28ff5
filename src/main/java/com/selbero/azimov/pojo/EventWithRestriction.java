package com.selbero.azimov.pojo;

import com.selbero.azimov.enums.DataObjectStatus;

/**
 * An event row that carries an access restriction, with the status the current user gets for it.
 * Written to the Allowed table of the event database.
 */
public class EventWithRestriction {

    /**
     * Value of the Allowed.type column for events
     */
    private static final String TYPE_EVENT = "event";

    private final long mSerial;
    private final String mAccessRestriction;
    private final String mAccessEffect;
    private DataObjectStatus mDataObjectStatus = DataObjectStatus.NORMAL;

    /**
     * @param serial            the event serial
     * @param accessRestriction the event's access_restriction (permissions, as JSON or one name)
     * @param accessEffect      the event's access_effect, what happens when access is refused
     */
    public EventWithRestriction(long serial, String accessRestriction, String accessEffect) {
        mSerial = serial;
        mAccessRestriction = accessRestriction;
        mAccessEffect = accessEffect;
    }

    public long getSerial() {
        return mSerial;
    }

    public String getAccessRestriction() {
        return mAccessRestriction;
    }

    public String getAccessEffect() {
        return mAccessEffect;
    }

    /**
     * @return the kind of object, for the Allowed.type column
     */
    public String getType() {
        return TYPE_EVENT;
    }

    public void setDataObjectStatus(DataObjectStatus status) {
        mDataObjectStatus = status;
    }

    /**
     * @return the Allowed.allowed value: 1 if the user may use the event, 0 if not (the event's
     * access_effect then tells whether it is hidden or disabled)
     */
    public int accessColumnValue() {
        return mDataObjectStatus == DataObjectStatus.NORMAL ? 1 : 0;
    }
}
