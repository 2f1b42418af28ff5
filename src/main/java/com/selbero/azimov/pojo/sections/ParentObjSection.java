package com.selbero.azimov.pojo.sections;

import android.database.Cursor;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * The parent items of the object: the items whose children (sub_links) include it. A row opens the parent's details.
 */
public class ParentObjSection extends RowListSection {

    public ParentObjSection(final Cursor info, final DetailsView detailsView, final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected Cursor queryRows() {
        return queryForObject("SELECT type, serial FROM sub_links"
                + " WHERE link_type = ? AND link_serial = ? ORDER BY sort_order, serial");
    }
}
