package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.factories.MenuItemFactory;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the app title, the menu built from the event DB navigation items, and the
 * content pane (R.id.content) for the screen a route opens.
 */
public class DualPanelActivity extends AzimovBase_Activity {

    /** The route this screen was opened with (extra "navigation"), or null for the home */
    private Nav mNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_panel);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setBackgroundDrawable(new ColorDrawable(Theme.getColor(this, R.color.actionbar_bgColor)));
        }

        mNav = getNavFromIntent(getIntent());

        final ListView menuList = (ListView) findViewById(R.id.menu_list);
        menuList.setAdapter(new MenuAdapter(this, buildMenuItems()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mNav = getNavFromIntent(intent);
    }

    /**
     * Reads the route from the intent's "navigation" Uri, or null without one.
     */
    private static Nav getNavFromIntent(Intent intent) {
        final Uri navUri = intent.getParcelableExtra(Constants.NAVIGATION);
        return navUri != null ? new Nav(navUri) : null;
    }

    /**
     * One menu row per navigation item of the event DB.
     */
    private static List<MenuItemInterface> buildMenuItems() {
        final MenuItemFactory factory = new MenuItemFactory();
        final List<MenuItemInterface> menuItems = new ArrayList<>();
        for (NavigationItem item : NavigationItem.getNavigationItems()) {
            if (item.isHeader()) {
                menuItems.add(factory.getHeaderFromTab(item));
            } else {
                menuItems.add(factory.getMenuItemFromTab(item));
            }
        }
        return menuItems;
    }

    /**
     * Shows the menu rows; headers have their own view type and cannot be tapped.
     */
    private static class MenuAdapter extends BaseAdapter {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_HEADER = 1;

        private final Context mContext;
        private final List<MenuItemInterface> mMenuItems;

        MenuAdapter(Context context, List<MenuItemInterface> menuItems) {
            mContext = context;
            mMenuItems = menuItems;
        }

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public MenuItemInterface getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).isHeader() ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).isHeader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(mContext, convertView, parent);
        }
    }
}
