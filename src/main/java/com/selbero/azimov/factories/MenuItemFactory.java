package com.selbero.azimov.factories;

import com.selbero.azimov.fragments.FeedbackList_F;
import com.selbero.azimov.fragments.FeedbackViewPager_Fragment;
import com.selbero.azimov.fragments.LogoutMultiEvent_Fragment;
import com.selbero.azimov.fragments.MyProfile_Fragment;
import com.selbero.azimov.fragments.PushMessageList_Fragment;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.pojo.menuitems.FeedbackMenuItem;
import com.selbero.azimov.pojo.menuitems.HeaderMenuItem;
import com.selbero.azimov.pojo.menuitems.LogoutMenuItem;
import com.selbero.azimov.pojo.menuitems.ProfileMenuItem;
import com.selbero.azimov.pojo.menuitems.PushMessageMenuItem;
import com.selbero.azimov.pojo.menuitems.StandardMenuItem;

/**
 * Factory for returning menu items and headers
 */
public class MenuItemFactory {

    /**
     * Get the menu item from the tab passed in
     * @param item
     */
    public MenuItemInterface getMenuItemFromTab(final NavigationItem item) {

        // get the tab class
        final Class<?> tabClass = item.getTabClass();

        // determine what kind of item
        final MenuItemInterface menuItem;
        // An item with no tab class always becomes a standard item.
        if (tabClass == null) {

            // regular item
            menuItem = new StandardMenuItem(item);

        } else if (MyProfile_Fragment.class.isAssignableFrom(tabClass)) {

            // used for profile
            menuItem = new ProfileMenuItem(item);

        } else if (FeedbackViewPager_Fragment.class.isAssignableFrom(tabClass) ||
                FeedbackList_F.class.isAssignableFrom(tabClass)) {
            // isAssignableFrom also matches subclasses of these fragments. The checks run in order
            // and the first match wins, so a class that extends more than one listed fragment gets
            // the earlier branch. Both feedback fragment types share one menu item type.
            menuItem = new FeedbackMenuItem(item);
        } else if (LogoutMultiEvent_Fragment.class.isAssignableFrom(tabClass)) {

            // logout fragment
            menuItem = new LogoutMenuItem(item);
        } else if (PushMessageList_Fragment.class.isAssignableFrom(tabClass)) {

            // push messages menu item
            menuItem = new PushMessageMenuItem(item);
        } else {
            // Any other fragment class falls back to the standard item.
            menuItem = new StandardMenuItem(item);
        }

        // final
        return menuItem;

    }

    /**
     * Returns the header menu item for the tab
     * @param item
     */
    public MenuItemInterface getHeaderFromTab(final NavigationItem item) {
        // Headers ignore the tab class and are always a HeaderMenuItem.
        return new HeaderMenuItem(item);
    }
}
