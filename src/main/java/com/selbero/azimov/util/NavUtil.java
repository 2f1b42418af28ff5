package com.selbero.azimov.util;

import android.os.Bundle;

import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.pojo.Nav;

/**
 * Helpers for passing a {@link Nav} around.
 */
public class NavUtil {

    /**
     * Puts the nav's Uri in the bundle under "navigation", where the fragments read it.
     */
    public static void insertNavToBundle(Nav nav, Bundle bundle) {
        bundle.putParcelable(Constants.NAVIGATION, nav.toUri());
    }
}
