package com.selbero.azimov.interfaces;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.pojo.Nav;

import java.lang.ref.WeakReference;

/**
 * The screen that shows the sections of an object's details.
 */
public interface DetailsView {

    FragmentActivity getActivity();

    /**
     * @return the route that opened the screen; its obj() is the object shown
     */
    Nav getNav();

    WeakReference<Fragment> getFragment();

    /**
     * The observer gets the screen's lifecycle calls from now on.
     */
    void addLifeCycleObserver(LifeCycleObserver observer);
}
