package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.dialogs.NetworkDownloadDialogFragment;
import com.selbero.azimov.dialogs.RatingDialogFragment;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.factories.MenuItemFactory;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.pojo.menuitems.PushMessageMenuItem;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.NavUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the app title, the menu built from the event DB navigation items, and the
 * content pane (R.id.content) for the screen a route opens. On dual screens (R.bool.is_dual) a
 * screen placed as SLAVE opens in a second pane (R.id.content_slave) beside the content.
 * <p>
 * Routes come from a menu row, from the "navigation" extra (a deep link the Loader passes on) and
 * from ReplaceInfo events on the bus. A menu row starts a new history; the other routes go on the
 * back stack.
 */
public class DualPanelActivity extends AzimovBase_Activity implements FragmentManager.OnBackStackChangedListener,
        Database.OnModelInitializeListener {

    /** The argument that tells a screen it shows in the slave pane */
    private static final String ARG_SIDE = "side";
    private static final String SIDE_SLAVE = "slave";

    /** The menu rows, in the order of the menu list */
    private List<NavigationItem> mNavigationItems;

    /** True when SLAVE screens open in their own pane */
    private boolean mIsDualPane;

    /** True once the rating dialog was shown on leaving */
    private boolean mRatingAsked;

    private DialogController mDialogController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_panel);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setBackgroundDrawable(new ColorDrawable(Theme.getColor(this, R.color.actionbar_bgColor)));
        }

        mIsDualPane = getResources().getBoolean(R.bool.is_dual);
        findViewById(R.id.content_slave).setVisibility(mIsDualPane ? View.VISIBLE : View.GONE);

        // shows the dialogs that screens post, as the Loader's does
        mDialogController = new DialogController(this);

        final ListView menuList = (ListView) findViewById(R.id.menu_list);
        showMenu();
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMenuItem(mNavigationItems.get(position));
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (savedInstanceState == null) {
            final Nav nav = getNavFromIntent(getIntent());
            if (nav != null) {
                show(nav, false);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        final Nav nav = getNavFromIntent(intent);
        if (nav != null) {
            show(nav, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDialogController.onResume();
        BusProvider.register(this);
        // the Loader checks only without a local DB: here an update (a changelist, or a new DB that
        // opens once downloaded) is fetched as often as CONFIG.databaseCheckMinDelaySeconds allows
        Database.checkForUpdate(this, this);
    }

    /**
     * A new event DB was found off Wi-Fi and the event's settings ask first: the download prompt.
     */
    @Override
    public void promptDownloadDatabase(String url) {
        if (!isFinishing() && getSupportFragmentManager().findFragmentByTag("network_download_dialog") == null) {
            NetworkDownloadDialogFragment.createDialog(url).show(getSupportFragmentManager(), "network_download_dialog");
        }
    }

    /**
     * A new event DB was downloaded: it opens, and the menu follows (onNewDatabaseOpen). A
     * changelist has already been applied to the open DB.
     */
    @Override
    public void onNewDatabaseReady() {
        if (Database.isNewDatabaseAvailable()) {
            Database.openAvailableDatabase(this);
        }
    }

    @Override
    public void onDatabaseDownloadError(String errorMsg) {
    }

    @Override
    public void setDatabaseDownloadProgress(int percent) {
    }

    @Override
    public void onOldAppError() {
    }

    @Override
    public void databaseAvailableLocally(boolean isLocallyAvailable) {
    }

    /**
     * The menu rows of the event DB's navigation items.
     */
    private void showMenu() {
        mNavigationItems = NavigationItem.getNavigationItems();
        final ListView menuList = (ListView) findViewById(R.id.menu_list);
        menuList.setAdapter(new MenuAdapter(this, buildMenuItems(mNavigationItems)));
    }

    /**
     * An update was applied to the open event DB: its menu rows may have changed.
     */
    @Subscribe
    public void onNewDatabaseOpen(Model.OnNewDatabaseOpen event) {
        showMenu();
    }

    /**
     * The attendee logged in, or out (the profile is gone): the menu rows that show who is logged
     * in follow.
     */
    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin event) {
        showLoginState();
    }

    @Subscribe
    public void onAttendeeProfileUpdated(AttendeeApi.OnAttendeeProfileUpdated event) {
        showLoginState();
    }

    private void showLoginState() {
        ((BaseAdapter) ((ListView) findViewById(R.id.menu_list)).getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDialogController.onPause();
        BusProvider.unregister(this);
        Database.removeModelInitializeListener(this);
    }

    /**
     * A screen asks for a route, or for an object's details.
     */
    @Subscribe
    public void onReplaceInfo(ReplaceInfo info) {
        show(info.getNav(), true);
    }

    /**
     * The back key goes to the screen on top first (the slave pane's, else the content's); when it
     * does not use it, the last route is undone, or the app closes.
     */
    @Override
    public void onBackPressed() {
        final Fragment screen = getCurrentScreen();
        final boolean handled;
        if (screen instanceof OnBackPressListener) {
            handled = ((OnBackPressListener) screen).onBackPress();
        } else if (screen instanceof AzimovFragment) {
            handled = ((AzimovFragment) screen).onBackPress();
        } else {
            handled = false;
        }
        if (!handled && getSupportFragmentManager().getBackStackEntryCount() == 0 && !mRatingAsked
                && !Prefs.getInstance().get("market_opened", false)) {
            // leaving the guide: asks once for a rating, until the store was opened from it
            mRatingAsked = true;
            new RatingDialogFragment().show(getSupportFragmentManager(), "rating");
        } else if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        updateTitle();
    }

    /**
     * Leaves the screens with nothing behind them: the main screen shows its menu alone.
     */
    public void closeScreens() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int pane : new int[]{R.id.content, R.id.content_slave, R.id.right_drawer}) {
            final Fragment screen = fragmentManager.findFragmentById(pane);
            if (screen != null) {
                transaction.remove(screen);
            }
        }
        transaction.commit();
        fragmentManager.executePendingTransactions();
        updateTitle();
    }

    /**
     * Opens the row's route as the start of a new history.
     */
    private void openMenuItem(NavigationItem item) {
        final Nav nav = item.getNav();
        if (nav == null) {
            return;
        }
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        show(nav, false);
    }

    /**
     * Shows the screen of the route: in the slave pane when it is placed as SLAVE on a dual
     * screen, otherwise in the content pane (which then drops the slave pane's screen).
     *
     * @param addToBackStack true to let the back key return to the current screen
     */
    private void show(Nav nav, boolean addToBackStack) {
        // a push tag link changes the device's tags and has no screen
        if ("/tag_urban_airship".equals(nav.getPath())) {
            PushServiceAdapter.getInstance().changeTags(nav);
            return;
        }
        // a radar link joins the logged-in attendee to its object's session, and has no screen
        if ("/radar_join".equals(nav.getPath())) {
            final DataObject session = nav.obj();
            if (session != null) {
                SessionLiveApi.getInstance().joinSession(session);
            }
            return;
        }
        final Fragment fragment = NavUtil.getFragment(nav);
        if (fragment == null) {
            return;
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (mIsDualPane && fragment instanceof AzimovFragment
                && ((AzimovFragment) fragment).getFragmentPlacement() == FragmentPlacement.SLAVE) {
            fragment.getArguments().putString(ARG_SIDE, SIDE_SLAVE);
            transaction.replace(R.id.content_slave, fragment);
        } else {
            transaction.replace(R.id.content, fragment);
            final Fragment slave = fragmentManager.findFragmentById(R.id.content_slave);
            if (slave != null) {
                transaction.remove(slave);
            }
            // the screen's right drawer (such as the map's category filter) shows beside it
            final Fragment drawer = fragment instanceof AzimovFragment ? ((AzimovFragment) fragment).getRightDrawer() : null;
            final Fragment oldDrawer = fragmentManager.findFragmentById(R.id.right_drawer);
            if (drawer != null) {
                transaction.replace(R.id.right_drawer, drawer);
            } else if (oldDrawer != null) {
                transaction.remove(oldDrawer);
            }
        }
        if (addToBackStack) {
            transaction.addToBackStack(nav.getPath());
        }
        transaction.commit();
        fragmentManager.executePendingTransactions();
        updateTitle();
    }

    /**
     * @return the screen on top: the slave pane's, else the content pane's, or null
     */
    private Fragment getCurrentScreen() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment slave = fragmentManager.findFragmentById(R.id.content_slave);
        return slave != null ? slave : fragmentManager.findFragmentById(R.id.content);
    }

    /**
     * Titles the screen after the screen on top, or the app without one.
     */
    private void updateTitle() {
        final Fragment screen = getCurrentScreen();
        final CharSequence title = screen instanceof AzimovFragment ? ((AzimovFragment) screen).getTitle() : null;
        final CharSequence shown = title != null ? title : getString(R.string.app_name);
        setTitle(shown);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(shown);
        }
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
    private static List<MenuItemInterface> buildMenuItems(List<NavigationItem> items) {
        final MenuItemFactory factory = new MenuItemFactory();
        final List<MenuItemInterface> menuItems = new ArrayList<>();
        for (NavigationItem item : items) {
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
        /** The push inbox row has its own layout, with the unread count */
        private static final int TYPE_PUSH = 2;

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
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) instanceof PushMessageMenuItem) {
                return TYPE_PUSH;
            }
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
