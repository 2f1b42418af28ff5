package com.selbero.azimov.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The sections of the details screens (table details_display): which sections each details display
 * type shows, in which order, with which options.
 */
public final class DetailsDisplay {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "details_display";

    /**
     * The section styles; a style string of the table that names none of them is INVALID.
     */
    public enum EStyle {
        HEADER, HEADER_CENTERED_TITLE, HEADER_LONGBREATHED_TITLE_AND_CATEGORY, ADD_FAVORITE, SCHEDULE,
        NOTES, PARENT_OBJS, VENUE_MAP, VENUE_ARCGIS_MAP, PARTICIPANTS, SESSION_LIVE_STREAM,
        SESSION_LIVE_RADAR, SESSION_LIVE_POLLS, SESSION_LIVE_TWITTER, ACTION_ADDRESS, ACTION_TICKETS,
        SHARE, CATEGORIES, SUBEVENTS, SUBVENUES, SHARE_MY_SCHEDULE, ADD_REMINDER, SUBINDEX_COMBINED,
        SUBINDEX_BY_GROUP, TAGS, SPONSORS, ACTION_LAUNCH_EXTERNAL, FRIEND_COMMON_FAVORITES,
        FRIEND_SCHEDULE, RELATED, FEEDBACK, INVALID
    }

    /**
     * The style of a section row, read from its style string (the EStyle name in any case).
     */
    public static final class DisplayStyle {

        private final EStyle mStyle;

        private DisplayStyle(EStyle style) {
            mStyle = style;
        }

        public static DisplayStyle with(String style) {
            EStyle eStyle = EStyle.INVALID;
            if (!TextUtils.isEmpty(style)) {
                try {
                    eStyle = EStyle.valueOf(style.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // not a style of ours
                }
            }
            return new DisplayStyle(eStyle);
        }

        public Object getStyle() {
            return mStyle;
        }
    }

    private DetailsDisplay() {
    }

    /**
     * The section rows of an object's details, in display order. Columns: 0 _id, 1 title, 2 style,
     * 3 data extension key, 4 options JSON, 5 access restriction, 6 serial.
     *
     * @param dataObject         the object shown
     * @param detailsDisplayType the details display type to show, null for the object's own
     */
    public static Cursor getDetailsDisplaysForDataObjCursor(DataObject dataObject, String detailsDisplayType) {
        final String type = detailsDisplayType != null ? detailsDisplayType : dataObject.getDetailsDisplayType();
        return Database.getDB().query("SELECT serial AS _id, title, style, data_extension_key, options, "
                + "access_restriction, serial FROM " + TABLE_NAME + " WHERE details_display_type = ? "
                + "ORDER BY sort_order, serial", new String[]{type});
    }
}
