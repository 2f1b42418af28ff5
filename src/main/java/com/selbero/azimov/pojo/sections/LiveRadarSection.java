package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.SessionLiveRadar_F;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * Section that hosts SessionLiveRadar_F: the radar of the object's session, the attendees who
 * joined it.
 */
public class LiveRadarSection extends SessionLiveSection {

    private static final int HOLDER_ID = 12454;

    public LiveRadarSection(Cursor cursor, DetailsView view, DataObject dataObject) {
        super(cursor, view, dataObject);
    }

    @Override
    protected int getHolderId() {
        return HOLDER_ID;
    }

    @Override
    protected Fragment createFragment() {
        return new SessionLiveRadar_F();
    }
}
