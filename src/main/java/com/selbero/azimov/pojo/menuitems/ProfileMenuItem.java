/*
 * Shows the logged-in attendee's full name on the profile menu row, keeping the item title that
 * the standard row set when nobody is logged in or the name is empty.
 */
package com.selbero.azimov.pojo.menuitems;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.services.AttendeeApi;

/**
 * The menu row for the attendee's profile: the attendee's name once logged in, else the row's
 * title.
 */
public class ProfileMenuItem extends StandardMenuItem {

    public ProfileMenuItem(NavigationItem item) {
        super(item);
    }

    @Override
    public View getView(Context context, View convertView, ViewGroup parent) {
        // The base row already shows the item title, which is the fallback for every case below.
        View row = super.getView(context, convertView, parent);
        AttendeeApi api = AttendeeApi.getInstance();
        // The profile is read only after the login check succeeds.
        if (api.isLoggedIn()) {
            String name = api.getProfile().getFullName();
            // A null or empty name would blank the row, so the item title stays instead.
            if (!TextUtils.isEmpty(name)) {
                ((TextView) row.findViewById(R.id.menu_row_title)).setText(name);
            }
        }
        return row;
    }
}
