package com.selbero.azimov.pojo.menuitems;

import com.selbero.azimov.model.NavigationItem;

/**
 * The menu row for logging out of the event.
 * For now a standard row; its own job comes with its issue.
 */
public class LogoutMenuItem extends StandardMenuItem {

    public LogoutMenuItem(NavigationItem item) {
        super(item);
    }
}
