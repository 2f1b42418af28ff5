package com.selbero.azimov.interfaces;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of the main menu.
 */
public interface MenuItemInterface {

    /** True for a section header: it is styled apart and cannot be tapped. */
    boolean isHeader();

    /**
     * Returns the row's view, filling convertView when given (a row of the same kind).
     */
    View getView(Context context, View convertView, ViewGroup parent);
}
