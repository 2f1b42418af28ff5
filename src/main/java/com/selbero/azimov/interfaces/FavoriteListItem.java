package com.selbero.azimov.interfaces;

import android.view.View;

import java.util.Date;

/**
 * A row of the favourites list.
 */
public interface FavoriteListItem {

    /**
     * @param convertView a row of the same kind to reuse, or null
     * @return the row showing the item
     */
    View buildView(View convertView);

    /**
     * @return when the item starts, or null when it has no time; the rows of a group go by it
     */
    Date getStartDate();
}
