package com.selbero.azimov.pojo.sections;

import android.database.Cursor;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Index;

/**
 * The child index items of the object (sub_links) under a header per group (the link's
 * group_name), the groups by name; a row opens the item's details.
 */
public class SubIndexByGroupSection extends RowListSection {

    public SubIndexByGroupSection(final Cursor info, final DetailsView detailsView, final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected Cursor queryRows() {
        return queryForObject("SELECT link_type, link_serial, group_name FROM sub_links"
                + " WHERE type = ? AND serial = ? AND link_type = ? ORDER BY group_name, sort_order, link_serial",
                Index.TABLE_NAME);
    }
}
