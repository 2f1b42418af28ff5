package com.selbero.azimov.pojo.menuitems;

import com.selbero.azimov.model.NavigationItem;

/**
 * The menu row for the push messages.
 * For now a standard row; its own job comes with its issue.
 */
public class PushMessageMenuItem extends StandardMenuItem {

    public PushMessageMenuItem(NavigationItem item) {
        super(item);
    }
}
