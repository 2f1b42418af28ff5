package com.selbero.azimov.pojo.info;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NavUtil;

/**
 * Bus event: replace the content screen with the route of a Nav, or with the details of an object.
 */
public class ReplaceInfo {
    private final Nav mNav;
    private final DataObject mObject;

    public ReplaceInfo(Nav nav) {
        mNav = nav;
        mObject = null;
    }

    public ReplaceInfo(DataObject object) {
        mNav = null;
        mObject = object;
    }

    /**
     * @return the route to show: the Nav given, or the details route of the object
     */
    public Nav getNav() {
        return mNav != null ? mNav : new Nav(NavUtil.ROUTE_DETAILS, mObject);
    }

    public DataObject getObject() {
        return mObject;
    }
}
