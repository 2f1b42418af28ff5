package com.selbero.azimov.pojo.menuitems;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.services.AttendeeApi;

/**
 * The menu row for logging out of the event: the row's title with who is logged in, or that
 * nobody is.
 */
public class LogoutMenuItem extends StandardMenuItem {

    public LogoutMenuItem(NavigationItem item) {
        super(item);
    }

    @Override
    public View getView(Context context, View convertView, ViewGroup parent) {
        View row = super.getView(context, convertView, parent);
        AttendeeApi api = AttendeeApi.getInstance();
        String who = api.isLoggedIn()
                ? api.getProfile().getFullName()
                : context.getString(R.string.logout_menu_logged_out);
        ((TextView) row.findViewById(R.id.menu_row_title)).setText(
                context.getString(R.string.logout_menu_row, mItem.getTitle(), who));
        return row;
    }
}
