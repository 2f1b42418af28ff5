/*
 * Holds one beacon-triggered action as an immutable value. It records when the action fires (on
 * arrival, on departure or after a dwell time), the time window in which it is active, the message
 * and icon to show, and the deep links to follow. Callers fill a mutable Fields holder and pass it
 * to the constructor, which copies each value into a final field. getNav and getActionId turn the
 * stored deep link into a Nav, and isOnTime checks the window against the current time. Two
 * actions are equal exactly when their serials match.
 */
package com.selbero.azimov.beacons;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DateUtil;

import java.net.URI;
import java.util.Date;

public class BeaconAction {

    /**
     * Trigger type; it may be null when the source row sets none of the trigger conditions.
     */
    public enum ActionWhen {
        ON_ARRIVAL,
        ON_DEPARTURE,
        ON_DWELL_TIME // when we have been in range of a beacon for a given amount of time.
    }

    /**
     * Package-private mutable holder used only to build an action; both deep link fields start as
     * "", while the other strings start as null.
     */
    public static class Fields {
        long serial;
        ActionWhen when;
        Date timeStart;
        Date timeStop;
        long minDwellTimeInMilli;

        String message;
        String iconUrl;
        String iconName;
        String fallbackMessage;
        String deepLinkUrl = "";
        String fallbackDeeplinkUrl = "";

        boolean isBackgroundModeEnabled;
        boolean isInRange;
        boolean isTrackingFootFall;

        long triggerFrequencyMilliseconds;
    }

    private final long mSerial;
    private final ActionWhen mWhen;
    private final Date mTimeStart;
    private final Date mTimeStop;
    private final long mMinDwellTimeInMilli;

    private final String mMessage;
    private final String mIconUrl;
    private final String mIconName;
    private final String mFallbackMessage;
    private final String mDeepLinkUrl;
    private final String mFallbackDeepLinkUrl;

    private final boolean mIsBackgroundModeEnabled;
    private final boolean mIsInRange;
    private final boolean mIsTrackingFootFall;
    private final long mTriggerFrequencyMilliseconds;

    public BeaconAction(Fields fields) {
        this.mSerial = fields.serial;
        this.mWhen = fields.when;
        this.mTimeStart = fields.timeStart;
        this.mTimeStop = fields.timeStop;
        this.mMinDwellTimeInMilli = fields.minDwellTimeInMilli;
        this.mMessage = fields.message;
        this.mIconUrl = fields.iconUrl;
        this.mIconName =  fields.iconName;
        this.mFallbackMessage = fields.fallbackMessage;

        // A null deep link is stored as "", so getDeeplinkUrl and getActionId never see null; the
        // fallback link is stored as given and may be null.
        if(fields.deepLinkUrl != null){
            this.mDeepLinkUrl = fields.deepLinkUrl;
        }else{
            this.mDeepLinkUrl = "";
        }
        this.mFallbackDeepLinkUrl = fields.fallbackDeeplinkUrl;
        this.mIsBackgroundModeEnabled = fields.isBackgroundModeEnabled;
        this.mIsInRange = fields.isInRange;
        this.mIsTrackingFootFall = fields.isTrackingFootFall;
        this.mTriggerFrequencyMilliseconds = fields.triggerFrequencyMilliseconds;
    }


    public long getSerial() {
        return mSerial;
    }

    public ActionWhen getWhen() {
        return mWhen;
    }

    public Date getTimeStart() {
        return mTimeStart;
    }

    public Date getTimeStop() {
        return mTimeStop;
    }

    public long getMinDwellTimeInMilli() {
        return mMinDwellTimeInMilli;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSmartMessage() {
        Nav nav = getNav();

        // Returns false when neither deep link is set.
        return nav != null && nav.isSmartNotification();
    }

    /**
     * A non-empty main deep link always wins, the fallback is used only when the main one is
     * empty, and null is returned when both are empty; URI.create throws IllegalArgumentException
     * for a malformed link.
     */
    @Nullable
    public Nav getNav() {
        // Use the fallback deep link when there is no deep link
        if (!TextUtils.isEmpty(mDeepLinkUrl)) {
            return new Nav(URI.create(mDeepLinkUrl));
        } else if (!TextUtils.isEmpty(mFallbackDeepLinkUrl)) {
            return new Nav(URI.create(mFallbackDeepLinkUrl));
        }
        return null;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getIconName(){ return mIconName; }

    public String getFallbackMessage() {
        return mFallbackMessage;
    }

    public String getDeeplinkUrl() {
        return mDeepLinkUrl;
    }

    public String getFallbackDeeplinkUrl() {
        return mFallbackDeepLinkUrl;
    }

    public boolean isBackgroundModeEnabled() {
        return mIsBackgroundModeEnabled;
    }

    public boolean isInRange() {
        return mIsInRange;
    }

    public boolean isTrackingFootFall() {
        return mIsTrackingFootFall;
    }

    public boolean isOnTime() {
        Date now = DateUtil.currentDateTime();

        // A null bound counts as open and a set bound is strict: with a start of 10:00, the action
        // is not on time at exactly 10:00 but is one millisecond later.
        return (mTimeStart == null || mTimeStart.before(now)) &&
                (mTimeStop == null || mTimeStop.after(now));
    }

    public long getTriggerFrequencyMilliseconds() {
        return mTriggerFrequencyMilliseconds;
    }

    /**
     * Builds an id from the serial and appends the event's serial when the deep link points to the
     * current event and resolves to an Event: serial 42 with event 7 gives "42_7", otherwise "42".
     * Only the main deep link is read here, never the fallback.
     */
    public String getActionId(){
        String actionId = Long.toString(mSerial);
        Nav nav = new Nav(URI.create(mDeepLinkUrl));
        DataObject dataObject = nav.obj();

        if(nav.isCurrentEvent() && dataObject != null && dataObject instanceof Event){
            actionId += "_" + dataObject.serial();
        }

        return actionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconAction that = (BeaconAction) o;

        // Only the serial takes part in equality, so two actions with different messages but the
        // same serial are equal.
        return mSerial == that.mSerial;
    }

    @Override
    public int hashCode() {
        // Folds the upper and lower 32 bits of the serial together, the same value Long.hashCode
        // returns, which keeps it consistent with equals.
        return (int) (mSerial ^ (mSerial >>> 32));
    }

    @Override
    public String toString() {
        return "BeaconAction{" +
                "mSerial=" + mSerial +
                ", mWhen=" + mWhen +
                ", mTimeStart=" + mTimeStart +
                ", mTimeStop=" + mTimeStop +
                ", mMinDwellTimeInMilli=" + mMinDwellTimeInMilli +
                ", mMessage='" + mMessage + '\'' +
                ", mIconUrl='" + mIconUrl + '\'' +
                ", mIconName='" + mIconName + '\'' +
                ", mFallbackMessage='" + mFallbackMessage + '\'' +
                ", mDeeplinkUrl='" + mDeepLinkUrl + '\'' +
                ", mFallbackDeeplinkUrl='" + mFallbackDeepLinkUrl + '\'' +
                ", mIsBackgroundModeEnabled=" + mIsBackgroundModeEnabled +
                ", mIsInRange=" + mIsInRange +
                ", mIsTrackingFootFall=" + mIsTrackingFootFall +
                ", mTriggerFrequencyMilliseconds=" + mTriggerFrequencyMilliseconds +
                '}';
    }
}
