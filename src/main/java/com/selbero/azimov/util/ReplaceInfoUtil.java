package com.selbero.azimov.util;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;

/**
 * Asks the main screen to show a route or an object's details.
 */
public class ReplaceInfoUtil {

    public static void post(Nav nav) {
        BusProvider.post(new ReplaceInfo(nav));
    }

    public static void post(DataObject object) {
        BusProvider.post(new ReplaceInfo(object));
    }
}
