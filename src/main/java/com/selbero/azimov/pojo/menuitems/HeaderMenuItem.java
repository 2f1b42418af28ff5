/*
 * Turns a navigation item into a menu section header by taking the standard row and restyling its
 * title; it also answers true to isHeader where the standard row answers false.
 */
package com.selbero.azimov.pojo.menuitems;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.NavigationItem;

/**
 * A menu section header: its title in small bold grey capitals.
 */
public class HeaderMenuItem extends StandardMenuItem {

    public HeaderMenuItem(NavigationItem item) {
        super(item);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public View getView(Context context, View convertView, ViewGroup parent) {
        // The base row is already inflated or reused and already carries the item's title, so only
        // the title's style changes here.
        final View row = super.getView(context, convertView, parent);
        final TextView title = (TextView) row.findViewById(R.id.menu_row_title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setAllCaps(true);
        // Size is in scaled pixels, so the 12 follows the user's font-size setting.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        return row;
    }
}
