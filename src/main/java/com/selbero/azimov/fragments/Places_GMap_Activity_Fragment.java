package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.util.Util;

/**
 * Host fragment that builds a bare FrameLayout and places the configured map content fragment in
 * it as a child.
 */
public class Places_GMap_Activity_Fragment extends AzimovFragmentImpl {

    private static final String TAG = Places_GMap_Activity_Fragment.class.toString();

    /**
     * The map item fragment
     */
    private Fragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without it onCreateOptionsMenu is never called and the venue list item never shows.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Display map item fragment
        FragmentManager fragmentManager = getChildFragmentManager();
        // Each view creation puts a new content fragment in the container, replacing any child
        // there, so mFragment refers to the one shown.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Get the item to display as a content fragment
        mFragment = getFragment(savedInstanceState);

        // Replace with fragment
        fragmentTransaction.replace(R.id.layout, mFragment);
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The id lets the child transaction in onViewCreated find this container.
        FrameLayout layout = new FrameLayout(getApplicationContext());
        layout.setId(R.id.layout);

        return layout;
    }

    /**
     * Gets the content fragment and passes it this fragment's arguments
     */
    protected Fragment getFragment(Bundle savedInstance) {

        // Get arguments
        Bundle contentFragArgs = getArguments();

        //Only select the map region when not restoring from a saved instance state
        if(savedInstance == null) {

            //This loads the map region the user specified
            final Nav nav = getNav();
            // A region of -1 or below means none was requested, and the current region is kept. On
            // restore this step is skipped, so the region stays as it was.
            if(nav != null && nav.getRegion() > -1) {
                MapRegion.setCurrentMapRegionSerial(nav.getRegion());
            }
        }

        //Get fragment from string
        Fragment contentFragment = getContentFragment();

        // The child receives this fragment's own arguments bundle.
        contentFragment.setArguments(contentFragArgs);

        return contentFragment;
    }

    /**
     * Right drawer
     */
    @Override
    public Fragment getRightDrawer() {
        // The filter drawer exists only when venue categories are enabled. Null means no right
        // drawer.
        return VenueFilter_F.isCategoriesEnabled(Controller.getContext()) ? new VenueFilter_F() : null;
    }

    /**
     * Creates the map content fragment from the configured class name, defaulting to Places_F
     */
    public static Fragment getContentFragment() {
        // The class name comes from settings, and Places_F is the fallback class.
        return Util.getFragmentFromString(Settings.getString("map_fragment_classname"), Places_F.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before super adds items, so entries from a previously shown fragment
        // do not stay.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        // Show the list venues text
        if (CONFIG.showMapVenueList()) {

            //Get drawable
            Drawable icon = getResources().getDrawable(R.drawable.ic_menu_sort_alphabetically);
            Theme.tintDrawableWithColor(getApplicationContext(), icon, R.color.actionbar_textColor);

            // Add venue list to menu
            MenuItem item = menu.add(SEMANTICS.actionbarVenueListText())
                    .setIcon(icon)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            launchVenuesList();
                            return true;
                        }
                    });

            // Show text if enabled
            if(CONFIG.actionbarShowVenueListText()) {
                // Always in the bar. The label is added to the icon only when the config enables
                // it.
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    /**
     * Launches the venue list for the current region
     */
    protected void launchVenuesList() {

        final String route;

        //If we can, go for venue cats, otherwise just venue list
        if(!VenueCategory.isEmpty(getApplicationContext()) && !CONFIG.mapForceVenueList()) {
            // The category list is preferred, unless there are no categories or the config forces
            // the plain venue list.
            route = "/venue_category";
        } else {
            route = "/venues";
        }

        BusProvider.post(new ReplaceInfo(new Nav(route)));
    }

    @Override
    public boolean onBackPress() {
        // The content fragment must implement OnBackPressListener or the cast fails. With no
        // child, the back press is not consumed.
        return mFragment != null ? ((OnBackPressListener) mFragment).onBackPress() : false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //Forward permission results to the child fragment
        if(mFragment != null) {
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
