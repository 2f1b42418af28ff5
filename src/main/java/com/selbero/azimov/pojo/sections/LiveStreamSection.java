/*
 * Puts the session's live stream on a details screen: SessionLiveSection makes a FrameLayout with
 * id 12453 and replaces its content with a new SessionLiveStream_F carrying the session id.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.SessionLiveStream_F;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * Section that hosts SessionLiveStream_F: the live stream (messages) of the object's session.
 */
public class LiveStreamSection extends SessionLiveSection {

    /**
     * Kept apart from the poll and radar ids, since replace finds its frame by this id.
     */
    private static final int HOLDER_ID = 12453;

    public LiveStreamSection(Cursor cursor, DetailsView view, DataObject dataObject) {
        super(cursor, view, dataObject);
    }

    @Override
    protected int getHolderId() {
        return HOLDER_ID;
    }

    @Override
    protected Fragment createFragment() {
        return new SessionLiveStream_F();
    }
}
