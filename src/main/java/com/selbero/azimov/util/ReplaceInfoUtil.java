package com.selbero.azimov.util;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.AlertInfo;
import com.selbero.azimov.pojo.info.ReplaceInfo;

/**
 * Asks the main screen to show a route or an object's details.
 */
public class ReplaceInfoUtil {

    /**
     * An "/alert" route goes out as an AlertInfo: nobody taking it is a DeadEvent of its own kind.
     */
    public static void post(Nav nav) {
        BusProvider.post(NavUtil.ROUTE_ALERT.equals(nav.getPath()) ? new AlertInfo(nav) : new ReplaceInfo(nav));
    }

    /**
     * @param addToBackStack true to let the back key return to the screen that posts the route;
     *                       the main screen keeps every posted route on its back stack
     */
    public static void post(Nav nav, boolean addToBackStack) {
        post(nav);
    }

    public static void post(DataObject object) {
        BusProvider.post(new ReplaceInfo(object));
    }
}
