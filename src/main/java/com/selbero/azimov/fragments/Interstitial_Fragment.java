package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * The base of the screens of an "/interstitial" route. It reads its route from the arguments and
 * leaves through {@link #redirect()} for where the route goes on, as the Loader goes on after its
 * own interstitial: the screen it was shown over, then the route's target ("url"), if it has one.
 */
public abstract class Interstitial_Fragment extends Azimov_F {

    /** The route of this interstitial, as getNav() reads it from the arguments */
    protected Nav mNav;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNav = getNav();
    }

    /**
     * @return true to show the theme background behind the interstitial
     */
    protected boolean hasTheme() {
        return true;
    }

    @Override
    protected boolean useThemeBackground() {
        return hasTheme();
    }

    /**
     * Takes the interstitial off the screen: back to the screen it was shown over, or none when it
     * starts a history (a menu row, a link at start). Then opens the route's target, if any.
     */
    protected void redirect() {
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        } else {
            fragmentManager.beginTransaction().remove(this).commitNow();
        }
        final String target = mNav == null ? null : mNav.toUri().getQueryParameter("url");
        if (!TextUtils.isEmpty(target)) {
            ReplaceInfoUtil.post(new Nav(target));
        }
    }
}
