package com.selbero.azimov.pojo.menuitems;

import com.selbero.azimov.model.NavigationItem;

/**
 * The menu row for feedback.
 * For now a standard row; its own job comes with its issue.
 */
public class FeedbackMenuItem extends StandardMenuItem {

    public FeedbackMenuItem(NavigationItem item) {
        super(item);
    }
}
