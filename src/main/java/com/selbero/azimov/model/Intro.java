package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.SqliteDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An intro (onboarding) page, read from the event DB table "intro":
 * serial, page, type, name, description, picture_url, action_text, action_skip_text,
 * mandatory, sort_order. A page once passed is not shown again for this event.
 */
public class Intro implements Serializable {

    public static final String TABLE_NAME = "intro";

    /** Prefs key prefix of the pages already shown */
    private static final String PREF_SHOWN = "intro_shown_";

    /**
     * Where intro pages are shown; the "page" column holds the lower-case name.
     */
    public enum IntroPage {
        STARTUP
    }

    /**
     * What the action button of a page does; the "type" column holds the lower-case name.
     */
    public enum IntroType {
        PLAIN, LOGIN, IMPORT_LINKEDIN, IMPORT_FACEBOOK, ATTENDEES_OPTIN, IBEACON, ACTIVATE_BADGE,
        LOCATION;

        /**
         * Whether a page of this type is shown now: the login page only while logged out, the
         * pages that act on the attendee's account only while logged in.
         */
        public boolean isEnabled() {
            switch (this) {
                case LOGIN:
                    return !AttendeeApi.getInstance().isLoggedIn();
                case IMPORT_LINKEDIN:
                case IMPORT_FACEBOOK:
                case ATTENDEES_OPTIN:
                case ACTIVATE_BADGE:
                    return AttendeeApi.getInstance().isLoggedIn();
                default:
                    return true;
            }
        }

        /** The type of a "type" column value; PLAIN for unknown values. */
        static IntroType fromString(String type) {
            for (IntroType introType : values()) {
                if (introType.name().equalsIgnoreCase(type)) {
                    return introType;
                }
            }
            return PLAIN;
        }
    }

    private final long mSerial;
    private final IntroType mIntroType;
    private final String mName;
    private final String mDesc;
    private final String mPictureUrl;
    private final String mActionText;
    private final String mActionSkipText;
    private final boolean mMandatory;

    private Intro(Context context, Cursor cursor) {
        mSerial = cursor.getLong(0);
        mIntroType = IntroType.fromString(cursor.getString(1));
        mName = cursor.getString(2);
        mDesc = cursor.getString(3);
        mPictureUrl = cursor.getString(4);
        final String actionText = cursor.getString(5);
        mActionText = TextUtils.isEmpty(actionText)
                ? context.getString(R.string.intro_default_action_text) : actionText;
        final String skipText = cursor.getString(6);
        mActionSkipText = TextUtils.isEmpty(skipText)
                ? context.getString(R.string.intro_default_skip_text) : skipText;
        mMandatory = cursor.getInt(7) > 0;
    }

    /**
     * The pages of this place not shown yet, in order. Empty when the event DB has no intro
     * table.
     */
    public static List<Intro> getIntrosForPage(Context context, IntroPage page) {
        final List<Intro> intros = new ArrayList<>();
        final SqliteDB db = Database.getDB();
        if (db == null || !SqliteDB.tableExists(db, TABLE_NAME)) {
            return intros;
        }

        final String sql = "SELECT serial, type, name, description, picture_url, action_text, "
                + "action_skip_text, mandatory FROM " + TABLE_NAME
                + " WHERE page = ? ORDER BY sort_order, serial";
        final Cursor cursor = db.query(sql, new String[]{page.name().toLowerCase(Locale.US)});
        try {
            while (cursor != null && cursor.moveToNext()) {
                final Intro intro = new Intro(context, cursor);
                if (!intro.hasBeenShown()) {
                    intros.add(intro);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return intros;
    }

    /**
     * Marks this page as shown, so it is left out next time.
     */
    public void setHasBeenShown() {
        Prefs.getInstance().put(PREF_SHOWN + mSerial, true);
    }

    private boolean hasBeenShown() {
        return Prefs.getInstance().get(PREF_SHOWN + mSerial, false);
    }

    public IntroType getIntroType() {
        return mIntroType;
    }

    /** A mandatory page cannot be skipped. */
    public boolean isMandatory() {
        return mMandatory;
    }

    public String name() {
        return mName;
    }

    public CharSequence getDesc() {
        return mDesc;
    }

    public String picture_url() {
        return mPictureUrl;
    }

    public String getActionText() {
        return mActionText;
    }

    public String getActionSkipText() {
        return mActionSkipText;
    }
}
