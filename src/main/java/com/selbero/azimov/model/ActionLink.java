package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pritelor.config.API;
import com.selbero.azimov.Controller;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.EnumSet;
import java.util.Locale;

/**
 * Action link data model
 */
public class ActionLink{

    /**
     * The serial reference for this link
     */
    public String serial;

    /**
     * The title of the link
     */
    public String title;

    /**
     * The picture URL of the link
     */
    public String pictureUrl;

    /**
     * The ratio of the picture
     */
    public String pictureRatio;

    /**
     * The action type of this action link
     */
    public ActionType actionType;

    /**
     * The value of the action link
     */
    public String actionValue;

    /**
     * If the link is part of an access restriction block or not
     */
    public boolean isRestricted = false;

    /**
     * Creates the action link model from a data cursor
     *
     * @param cursor the cursor loading the data
     */
    public ActionLink(Cursor cursor) {
        serial = cursor.getString(cursor.getColumnIndex("_id"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        pictureUrl = cursor.getString(cursor.getColumnIndex("picture_url_android"));
        // The stored type is upper-cased to match the ActionType constant names; valueOf throws
        // for a type that has no constant.
        final String actionTypeString = cursor.getString(cursor.getColumnIndex("action_type")).toUpperCase(Locale.US);
        actionType = ActionType.valueOf(actionTypeString);
        actionValue = cursor.getString(cursor.getColumnIndex("action_value"));
        pictureRatio = cursor.getString(cursor.getColumnIndex("picture_size"));
        // getColumnIndex returns -1 when the projection left out access_restriction, so older
        // schemas leave isRestricted false.
        final int accessRestrictionColumnIndex = cursor.getColumnIndex("access_restriction");
        if (accessRestrictionColumnIndex >= 0) {
            final String accessRestriction = cursor.getString(accessRestrictionColumnIndex);
            // An empty restriction never marks the link as restricted.
            if (!TextUtils.isEmpty(accessRestriction)) {
                 this.isRestricted = !Restrictions.getInstance().isAllowed(Controller.getInstance().getApplicationContext(), accessRestriction);
            }
        }
    }

    /**
     * Gets the distinct cursor that retrieves the sections of the links below a parent
     *
     * @param context           android context
     * @param parentRef         the parent reference
     * @param navigationPageRef the navigation page reference, "-1" for any page
     * @param isTablet          if is tablet
     * @param isLandscape       if is landscape
     * @return the cursor of section references and names
     */
    public static Cursor getSectionsCursor(Context context, String parentRef, String navigationPageRef, boolean isTablet, boolean isLandscape) {
        SqlQuery query = new SqlQuery();
        // DISTINCT gives one row per section; the LEFT JOIN keeps sections missing from
        // action_sections, with a null name.
        query.sqlAppend("SELECT DISTINCT action_sections_ref, name");
        query.sqlAppend(" FROM action_links a");
        query.sqlAppend(" LEFT JOIN action_sections s ON s.serial = a.action_sections_ref");
        query.sqlAppend(" WHERE parent_ref = ? ");
        query.sqlArgsAppend(parentRef);
        // "-1" skips the page filter so links from every navigation page are included.
        if (!TextUtils.equals(navigationPageRef, "-1")) {
            query.sqlAppend(" AND navigation_page_ref = ?");
            query.sqlArgsAppend(navigationPageRef);
        }
        // only links that belong to a section
        query.sqlAppend(" AND action_sections_ref IS NOT NULL");
        query.sqlAppend(getWhereQuery(getAllowedActionTypes(), isTablet, isLandscape));
        // Serial breaks ties in sort_order so the order is stable.
        query.sqlAppend(" ORDER BY s.sort_order, s.serial");
        return Database.getDB().query(query);
    }

    /**
     * Gets the cursor of the action links below a parent
     */
    public static Cursor getChildrenCursor(Context context, String parentRef, final boolean isTablet, final boolean isLandscape) {
        String allowedActionTypes = getAllowedActionTypes();
        Projection projection = getProjection(context);
        // Unlike getLinksQuery, parent_ref must match exactly here; rows with a null parent are
        // not returned.
        String sql = "SELECT " + projection.columnsSql() + " FROM action_links WHERE parent_ref = ?" + getWhereQuery(allowedActionTypes, isTablet, isLandscape) + " ORDER BY sort_order, serial";
        return Database.getDB().query(sql, new String[]{parentRef});
    }

    /**
     * Gets the projection of the action link columns
     *
     * @param context android context
     * @return the projection, including the access restriction column if it exists
     */
    private static Projection getProjection(Context context) {
        final Projection projection = new Projection("serial as _id", "title", "picture_url_android", "action_type", "action_value",
                "picture_size");
        // The column is optional in the schema, so it is only projected when present; the
        // constructor checks for it.
        if (SqliteDB.fieldExists(Database.getDB(), "action_links", "access_restriction"))
            projection.addColumn("access_restriction");
        return projection;
    }

    /**
     * Creates a cursor loader that will load the action links
     *
     * @param context    android context
     * @param sectionRef the action section reference
     * @param parentRef  the parent reference (can be null)
     * @return an instance of loader
     */
    public static SqlCursorLoader getLinksCursorLoader(Context context, String sectionRef, String parentRef, String navigationPageRef, boolean isTablet, boolean isLandscape) {
        SqlQuery query = getLinksQuery(context, sectionRef, parentRef, navigationPageRef, isTablet, isLandscape);
        return new SqlCursorLoader(context, query);
    }

    /**
     * Gets the links Statement
     *
     * @param context    android context
     * @param sectionRef the action section reference
     * @param parentRef  the parent reference (can be null)
     * @return the links query
     */
    private static SqlQuery getLinksQuery(Context context, String sectionRef, String parentRef, String navigationPageRef, boolean isTablet, boolean isLandscape) {
        final SqlQuery query = new  SqlQuery();
        query.sqlAppend("SELECT ");
        query.sqlAppend(getProjection(context).columnsSql());
        // A null section, parent or page acts as a wildcard, and page 0 also matches every page.
        // The arguments are appended in the same order as the placeholders.
        query.sqlAppend(" FROM action_links WHERE (action_sections_ref IS NULL OR action_sections_ref = ?)");
        query.sqlArgsAppend(sectionRef);
        query.sqlAppend(" AND (parent_ref IS NULL OR parent_ref = ?)");
        query.sqlArgsAppend(parentRef);
        query.sqlAppend(" AND (navigation_page_ref IS NULL OR navigation_page_ref = 0 OR navigation_page_ref = ?)");
        query.sqlArgsAppend(navigationPageRef);
        String allowedActionTypes = getAllowedActionTypes();
        query.sqlAppend(getWhereQuery(allowedActionTypes, isTablet, isLandscape));
        query.sqlAppend(" ORDER BY sort_order, serial");
        return query;
    }

    /**
     * Gets the query that filters action links by types and platform
     *
     * @param allowedActionTypes types of actions that we are allowed to use
     * @param isTablet           if is tablet
     * @param isLandscape        if is landscape
     * @return String representing query
     */
    private static String getWhereQuery(String allowedActionTypes, boolean isTablet, boolean isLandscape) {
        // Only literal '1'/'0' values from booleans are inlined. Null or empty platform, tablet
        // and landscape values match every device.
        return " AND action_type IN (" + allowedActionTypes + ")" +
                " AND (platform = 'android' OR platform = 'all' OR platform IS NULL OR platform = '')" +
                " AND (tablet = '" + (isTablet ? "1" : "0") + "' OR tablet IS NULL OR tablet = '')" +
                " AND (landscape = '" + (isLandscape ? "1" : "0") + "' OR landscape IS NULL OR landscape = '')";
    }

    /**
     * Gets all allowed action types
     *
     * @return String representing string with allowed action types
     */
    private static String getAllowedActionTypes() {
        String allowedActionTypes = "";
        // Builds a quoted list such as "'rss','youtube',...". Filtering on it keeps unknown types
        // out of cursors, which valueOf in the constructor relies on.
        for (ActionType actionType : EnumSet.allOf(ActionType.class)) {
            if (!allowedActionTypes.equals("")) {
                allowedActionTypes += ",";
            }
            // Lower-cased to match the stored action_type values.
            allowedActionTypes += "'" + actionType.name().toLowerCase(Locale.US) + "'";
        }

        return allowedActionTypes;
    }

    /**
     * Gets the gallery preview type
     *
     * @return the instagram gallery type if a hashtag is configured, otherwise null
     */
    public static GalleryPreviewType getGalleryPreviewType() {
        GalleryPreviewType previewType = null;

        // get the instagram
        if (!TextUtils.isEmpty(API.instagramHashtag())) {
            // Returns null when no Instagram hashtag is configured.
            previewType = GalleryPreviewType.INSTAGRAM_PHOTO_GALLERY;
        }
        return previewType;
    }

    /**
     * Checks if we have a gallery preview item in this navigation section
     *
     * @param context android context
     * @return if we have a gallery preview or not
     */
    public static boolean hasGalleryPreview(Context context, String parentRef, String navigationPageRef) {

        // build the query
        final String sqlQuery = "SELECT serial" +
                " FROM action_links" +
                " WHERE action_type = 'gallerypreview'" +
                " AND (parent_ref IS NULL OR parent_ref = ?)" +
                " AND (navigation_page_ref IS NULL OR navigation_page_ref = 0 OR navigation_page_ref = ?)";

        // execute the query
        final Cursor cursor = Database.getDB().query(sqlQuery, new String[]{parentRef, navigationPageRef});

        // get the results of the cursor
        final boolean results = cursor.moveToFirst();
        cursor.close();

        return results;
    }

    /**
     * The enumeration of action types
     */
    public enum ActionType {
        /**
         * Names must equal the upper-cased action_type values. Every constant is added to the SQL
         * filter, so adding one makes rows of that type appear.
         */
        RSS,
        YOUTUBE,
        WEBSITE,
        HTML,
        PDF,
        ABOUTUS,
        BANNER,
        LXPGALLERY,
        LXPPOSTPHOTO,
        GALLERYPREVIEW,
        SUBGROUP,
        SLIDESHOW,
        EMAIL,
        INSTAGRAM_PHOTO_GALLERY,
        FLICKR_PHOTO_GALLERY,
        FLICKR_SET_PHOTO_GALLERY,
        FLICKR_POST_PHOTO,
        PHOTOCREATION,
        UAINBOX,
        AURASMA,
        GROUPME,
        ROW,
        COLUMN,
        BLANK,
        APP_PREFERENCES,
        RATE_THIS_APP,
        TELL_A_FRIEND,
        SEND_FEEDBACK,
        DISABLE_GOOGLE_ANALYTICS,
        HTMLTILE
    }

    /**
     * Supported gallery preview types
     */
    public enum GalleryPreviewType {
        INSTAGRAM_PHOTO_GALLERY
    }
}
