/*
 * Builds a plain menu row for a navigation item: it inflates menu_row unless the list hands back a
 * row to reuse, then writes the item's title into it. The header, profile and logout rows call
 * this getView and then restyle or retitle its result.
 */
package com.selbero.azimov.pojo.menuitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.NavigationItem;

/**
 * A menu row showing the navigation item's title.
 */
public class StandardMenuItem implements MenuItemInterface {

    /**
     * The item whose title fills the row; subclasses read it as well.
     */
    protected final NavigationItem mItem;

    public StandardMenuItem(NavigationItem item) {
        mItem = item;
    }

    @Override
    public boolean isHeader() {
        // Plain rows are never headers; HeaderMenuItem overrides this.
        return false;
    }

    @Override
    public View getView(Context context, View convertView, ViewGroup parent) {
        View row = convertView;
        // A reused row already has the layout, so only its title text is rewritten.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.menu_row, parent, false);
        }
        final TextView title = (TextView) row.findViewById(R.id.menu_row_title);
        title.setText(mItem.getTitle());
        return row;
    }
}
