package com.selbero.azimov.pojo.menuitems;

import com.selbero.azimov.model.NavigationItem;

/**
 * The menu row of a feedback screen: a standard row.
 */
public class FeedbackMenuItem extends StandardMenuItem {

    public FeedbackMenuItem(NavigationItem item) {
        super(item);
    }
}
