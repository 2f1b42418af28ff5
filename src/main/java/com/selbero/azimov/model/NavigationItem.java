package com.selbero.azimov.model;

import android.database.Cursor;
import android.net.Uri;

import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the main menu, from the navigation_page table of the event database: a header, or a
 * page that opens its url.
 */
public class NavigationItem {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "navigation_page";

    private final long mSerial;
    private final String mTitle;
    private final String mUrl;
    private final boolean mIsHeader;

    private NavigationItem(long serial, String title, String url, boolean isHeader) {
        mSerial = serial;
        mTitle = title;
        mUrl = url;
        mIsHeader = isHeader;
    }

    /**
     * @return the menu rows of the open event database in menu order, empty without a database or
     * table
     */
    public static List<NavigationItem> getNavigationItems() {
        List<NavigationItem> items = new ArrayList<>();
        SqliteDB db = Database.getDB();
        if (db == null || !SqliteDB.tableExistNoCache(db, TABLE_NAME)) {
            return items;
        }
        Cursor cursor = db.query("SELECT serial, title, url, is_header FROM " + TABLE_NAME + " ORDER BY sort_order, serial");
        try {
            while (cursor.moveToNext()) {
                items.add(new NavigationItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3) == 1));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the route the row opens, such as "/map"
     */
    public String getUrl() {
        return mUrl;
    }

    public boolean isHeader() {
        return mIsHeader;
    }

    /**
     * @return the route the row opens, titled with the row's title and naming this page (the
     * page's action links belong to it); null for a row without url
     */
    public Nav getNav() {
        if (mUrl == null || mUrl.isEmpty()) {
            return null;
        }
        final Nav nav = new Nav(mUrl);
        if (nav.getTitle() == null) {
            nav.setTitle(mTitle);
        }
        nav.setNavigationPage(String.valueOf(mSerial));
        return nav;
    }

    /**
     * @return the screen class that serves the row's route (the menu row kind follows from it:
     * profile, feedback, logout, push messages or standard), or null when none is in the app
     */
    public Class<?> getTabClass() {
        final String className = mUrl != null ? NavUtil.getRouteClassName(Uri.parse(mUrl).getPath()) : null;
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
