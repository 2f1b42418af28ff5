package com.selbero.azimov.pojo.sections;

import android.database.Cursor;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Index;

/**
 * The child index items of the object (sub_links) in one list, in their order; a row opens the item's details.
 */
public class SubIndexSection extends RowListSection {

    public SubIndexSection(final Cursor info, final DetailsView detailsView, final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected Cursor queryRows() {
        return queryForObject("SELECT link_type, link_serial FROM sub_links"
                + " WHERE type = ? AND serial = ? AND link_type = ? ORDER BY sort_order, link_serial", Index.TABLE_NAME);
    }
}
