package com.selbero.azimov.pojo.sections;

import android.database.Cursor;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * The items related to the object (related_links), in their order; a row opens the item's details.
 */
public class RelatedSection extends RowListSection {

    public RelatedSection(final Cursor info, final DetailsView detailsView, final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected Cursor queryRows() {
        return queryForObject("SELECT link_type, link_serial FROM related_links"
                + " WHERE type = ? AND serial = ? ORDER BY sort_order, link_serial");
    }
}
