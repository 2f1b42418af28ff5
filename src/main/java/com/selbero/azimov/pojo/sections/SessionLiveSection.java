package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.SessionLiveApi;

/**
 * A section that hosts a live fragment of the object's session (stream, radar, polls) in a
 * FrameLayout, as TwitterSection does; the fragment gets the session id as "details_session_id".
 */
public abstract class SessionLiveSection extends DetailsSectionImpl {

    public SessionLiveSection(Cursor cursor, DetailsView view, DataObject dataObject) {
        super(cursor, view, dataObject);
    }

    /**
     * @return the id of the holder, one per section style, for the fragment manager to find it
     */
    protected abstract int getHolderId();

    /**
     * @return a new live fragment
     */
    protected abstract Fragment createFragment();

    @Override
    protected View initView() {
        FrameLayout fragmentHolder = new FrameLayout(getContext());
        fragmentHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        fragmentHolder.setId(getHolderId());
        // commit only schedules the transaction: the holder is found once it is in the activity
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Fragment fragment = createFragment();
            Bundle bundle = new Bundle();
            bundle.putString("details_session_id", SessionLiveApi.getSessionIdByDataObject(mDataObject));
            fragment.setArguments(bundle);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(getHolderId(), fragment)
                    .commit();
        }
        return fragmentHolder;
    }

    @Override
    public boolean hasPadding() {
        return false;
    }
}
