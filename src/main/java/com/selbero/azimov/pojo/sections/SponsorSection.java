package com.selbero.azimov.pojo.sections;

import android.database.Cursor;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * The sponsors of the object (sponsor_links), in their order; a row opens the sponsor's details.
 */
public class SponsorSection extends RowListSection {

    public SponsorSection(final Cursor info, final DetailsView detailsView, final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected Cursor queryRows() {
        return queryForObject("SELECT link_type, link_serial FROM sponsor_links"
                + " WHERE type = ? AND serial = ? ORDER BY sort_order, link_serial");
    }
}
