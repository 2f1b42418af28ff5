package com.selbero.azimov.model;

import android.database.Cursor;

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

    private final String mTitle;
    private final String mUrl;
    private final boolean mIsHeader;

    private NavigationItem(String title, String url, boolean isHeader) {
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
        Cursor cursor = db.query("SELECT title, url, is_header FROM " + TABLE_NAME + " ORDER BY sort_order, serial");
        try {
            while (cursor.moveToNext()) {
                items.add(new NavigationItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2) == 1));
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
     * @return the fragment class of a row with a screen of its own (profile, feedback, logout, push
     * messages), or null for a row that opens its url
     */
    public Class<?> getTabClass() {
        // No url names one of those screens yet
        return null;
    }
}
