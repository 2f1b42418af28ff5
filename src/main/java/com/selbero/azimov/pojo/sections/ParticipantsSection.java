package com.selbero.azimov.pojo.sections;

import android.database.Cursor;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * The people linked to the object (participant_links), in their order; a row opens the person's details.
 */
public class ParticipantsSection extends RowListSection {

    public ParticipantsSection(final Cursor info, final DetailsView detailsView, final DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected Cursor queryRows() {
        return queryForObject("SELECT link_type, link_serial FROM participant_links"
                + " WHERE type = ? AND serial = ? ORDER BY sort_order, link_serial");
    }
}
