package com.selbero.azimov.pojo;

/**
 * The profile of the logged-in attendee, as the login and the profile updates stored it.
 */
public class AttendeeProfile {

    private final String mFullName;
    private final String mFirstName;
    private final String mLastName;
    private final String mPictureUrl;
    private final String mPictureBigUrl;
    private final String mQrCode;
    private final boolean mShareMySchedule;
    private final boolean mVisibleInAttendeeList;

    public AttendeeProfile(String fullName, String firstName, String lastName, String pictureUrl,
            String pictureBigUrl, String qrCode, boolean shareMySchedule,
            boolean visibleInAttendeeList) {
        mFullName = fullName;
        mFirstName = firstName;
        mLastName = lastName;
        mPictureUrl = pictureUrl;
        mPictureBigUrl = pictureBigUrl;
        mQrCode = qrCode;
        mShareMySchedule = shareMySchedule;
        mVisibleInAttendeeList = visibleInAttendeeList;
    }

    /**
     * @return the display name, or "" when none is known
     */
    public String getFullName() {
        return mFullName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * @return the URL of the profile picture, or ""
     */
    public String getPictureUrl() {
        return mPictureUrl;
    }

    /**
     * @return the URL of the large profile picture, or ""
     */
    public String getPictureBigUrl() {
        return mPictureBigUrl;
    }

    /**
     * @return the value of the attendee's QR code (badge), or ""
     */
    public String getQrCode() {
        return mQrCode;
    }

    public boolean isShareMyScheduleEnabled() {
        return mShareMySchedule;
    }

    public boolean isVisibleInAttendeeList() {
        return mVisibleInAttendeeList;
    }
}
