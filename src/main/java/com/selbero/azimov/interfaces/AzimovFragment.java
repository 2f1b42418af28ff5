package com.selbero.azimov.interfaces;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.pojo.Nav;

/**
 * A screen of the app, opened by a {@link Nav} route.
 */
public interface AzimovFragment {

    /** The route that opened this screen, or null */
    Nav getNav();

    /** Handles the back key; true if it was used. */
    boolean onBackPress();

    /** The title shown for this screen */
    CharSequence getTitle();

    Context getApplicationContext();

    FragmentPlacement getFragmentPlacement();

    /** The fragment shown in the right drawer, or null */
    Fragment getRightDrawer();

    /** Called when the screen is moved to another placement. */
    void onPlacementChanged(FragmentPlacement placement);

    FragmentActivity getActivity();
}
