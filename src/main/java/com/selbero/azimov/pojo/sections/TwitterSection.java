/*
 * Hosts a live Twitter fragment for a session inside a details section. `initView` creates a
 * full-size `FrameLayout` with a fixed id, then `updateViewWithFragment` replaces whatever is in
 * that container with a new fragment that receives the session id. `getStatus` detaches the
 * section for events without a hashtag.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selbero.azimov.fragments.SessionLiveTwitter_F;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.services.SessionLiveApi;

public class TwitterSection extends DetailsSectionImpl {

    /**
     * The same id is set on the holder view and passed to `transaction.replace`, and the fragment
     * manager finds the container through it.
     */
    private static final int HOLDER_ID = 12452;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public TwitterSection(Cursor cursor, DetailsView detailsView, DataObject dataObject) {
        super(cursor, detailsView, dataObject);
    }


    @Override
    protected View initView() {
        FrameLayout fragmentHolder = new FrameLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fragmentHolder.setLayoutParams(params);
        fragmentHolder.setId(getHolderId());
        // The fragment is queued before the holder is returned; `commit` only schedules the
        // transaction, and the container is looked up by id when the transaction runs.
        updateViewWithFragment();
        return fragmentHolder;
    }

    private int getHolderId() {
        return HOLDER_ID;
    }

    protected void updateViewWithFragment() {
        // Update UI
        final FragmentActivity activity = getActivity();
        // With no activity, no fragment is added and the holder stays empty.
        if (activity != null) {

            final SessionLiveTwitter_F twitterFragment = new SessionLiveTwitter_F();

            Bundle bundle = new Bundle();
            String id = SessionLiveApi.getSessionIdByDataObject(mDataObject);
            bundle.putString("details_session_id", id);
            twitterFragment.setArguments(bundle);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(getHolderId(), twitterFragment);
            // While the activity is finishing, the transaction is built but never committed, so it
            // is dropped.
            if (!activity.isFinishing()) {
                transaction.commit();
            }
        }
    }

    @Override
    public boolean hasPadding() {
        return false;
    }

    @Override
    public DetailsSection.Status getStatus() {

        // Only events are checked; any other type is always VISIBLE. An event with a null or empty
        // hashtag is NOT_ATTACHED, for example an event whose hashtag is "".
        if (mDataObject.isType("event")){
            Event event = (Event)mDataObject;
            if (TextUtils.isEmpty(event.hashtag())) {
                return DetailsSection.Status.NOT_ATTACHED;
            }
        }
        return  DetailsSection.Status.VISIBLE;
    }

}
