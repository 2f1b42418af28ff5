/*
 * Puts the session's live polls on a details screen: SessionLiveSection makes a FrameLayout with
 * this holder id and commits a new SessionLivePolls_F into it, with the session id in its
 * arguments.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.SessionLivePolls_F;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * Section that hosts SessionLivePolls_F: the polls of the object's session.
 */
public class LivePollSection extends SessionLiveSection {

    /**
     * Differs from the stream and radar holder ids, so each replace lands in its own frame.
     */
    private static final int HOLDER_ID = 12455;

    public LivePollSection(Cursor cursor, DetailsView view, DataObject dataObject) {
        super(cursor, view, dataObject);
    }

    @Override
    protected int getHolderId() {
        return HOLDER_ID;
    }

    @Override
    protected Fragment createFragment() {
        return new SessionLivePolls_F();
    }
}
