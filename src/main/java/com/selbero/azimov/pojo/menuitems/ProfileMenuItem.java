package com.selbero.azimov.pojo.menuitems;

import com.selbero.azimov.model.NavigationItem;

/**
 * The menu row for the attendee's profile.
 * For now a standard row; its own job comes with its issue.
 */
public class ProfileMenuItem extends StandardMenuItem {

    public ProfileMenuItem(NavigationItem item) {
        super(item);
    }
}
