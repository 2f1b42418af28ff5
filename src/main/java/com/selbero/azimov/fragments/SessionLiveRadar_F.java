/*
 * Shows who has joined a session's radar and lets the logged-in attendee join it. onCreateView
 * reads the session id and wires the join button. onResume and each finished join call loadUsers,
 * which asks SessionLiveApi for the joined attendees and rebuilds the name rows and the count. The
 * button's visibility is set from the login state only when the view is made; after that,
 * loadUsers can only hide it, when it finds the current attendee's serial.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.SessionLiveApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The radar of a session (argument "details_session_id"): how many attendees joined it and who,
 * and a button for the logged-in attendee to join. Shown once the backend answers.
 */
public class SessionLiveRadar_F extends Fragment {

    private String mSessionId;
    private TextView mCount;
    private LinearLayout mUsers;
    private View mJoin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments; a missing key leaves mSessionId null, and
        // that null is passed on as is to every API call here.
        mSessionId = getArguments().getString("details_session_id");
        View view = inflater.inflate(R.layout.session_live_radar, container, false);
        mCount = (TextView) view.findViewById(R.id.session_live_radar_count);
        mUsers = (LinearLayout) view.findViewById(R.id.session_live_radar_users);
        mJoin = view.findViewById(R.id.session_live_radar_join);
        mJoin.setVisibility(AttendeeApi.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
        mJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session object is looked up at click time rather than once at creation. When
                // it cannot be found, the click does nothing.
                DataObject session = SessionLiveApi.getDataObjectBySessionId(mSessionId);
                if (session != null) {
                    SessionLiveApi.getInstance().joinSession(session, new OnFinishListener() {
                        @Override
                        public void onFinish(Boolean success) {
                            // The join answer arrives asynchronously, so the isAdded check keeps a
                            // detached fragment from redrawing. The list is reloaded whether or
                            // not the join succeeded.
                            if (isAdded()) {
                                loadUsers();
                            }
                        }
                    });
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUsers();
    }

    /**
     * Loads the attendees on the radar; the join button hides once the user is among them.
     */
    private void loadUsers() {
        SessionLiveApi.getInstance().getRadarUsers(mSessionId, new SessionLiveApi.OnGetRadarUsersListener() {
            @Override
            public void onSuccess(JSONArray joinedUsersInfo) {
                // getString and getActivity need an attached fragment, so an answer that arrives
                // after the screen has gone is dropped.
                if (!isAdded()) {
                    return;
                }
                String me = AttendeeApi.getInstance().getCurrentAttendeeOriginalSerial();
                // Clearing first keeps repeated loads, on each resume and each join, from stacking
                // duplicate rows.
                mUsers.removeAllViews();
                for (int i = 0; i < joinedUsersInfo.length(); i++) {
                    JSONObject user = joinedUsersInfo.optJSONObject(i);
                    TextView row = new TextView(getActivity());
                    row.setText(user.optString("name"));
                    mUsers.addView(row);
                    // A row whose attendee_serial equals the current attendee's serial hides the
                    // button. For example, me "A7" and a row with "A7" hide it. A null me never
                    // matches, and a row without a serial gives "", so it matches only an empty
                    // me.
                    if (user.optString("attendee_serial").equals(me)) {
                        mJoin.setVisibility(View.GONE);
                    }
                }
                // The count is the array's length, so rows with an empty name are counted too.
                mCount.setText(getString(R.string.session_live_radar_count, joinedUsersInfo.length()));
            }

            @Override
            public void onFail() {
            }
        });
    }
}
