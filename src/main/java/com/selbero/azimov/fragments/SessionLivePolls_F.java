/*
 * Draws a session's polls from the cursor SessionLiveApi.getPolls returns, rebuilding the whole
 * list each time showPolls runs. It runs once in onCreateView from what is stored, and again
 * through mOnSynced after each sync started in onResume and after each vote. A poll whose stored
 * JSON won't parse is left out.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.SessionLiveApi;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The active polls of a session (argument "details_session_id"): each question with a button per
 * option until the user answers, then its results ("option: votes"). Polls are synced when the
 * screen shows and after each vote.
 */
public class SessionLivePolls_F extends Fragment {

    private String mSessionId;
    private LinearLayout mPolls;
    private TextView mEmpty;

    /**
     * Shared callback for syncs and votes; it redraws whatever the outcome, and only while the
     * fragment is attached, since addPoll needs the activity to build views.
     */
    private final OnFinishListener mOnSynced = new OnFinishListener() {
        @Override
        public void onFinish(Boolean success) {
            if (isAdded()) {
                showPolls();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSessionId = getArguments().getString("details_session_id");
        View view = inflater.inflate(R.layout.session_live_polls, container, false);
        mPolls = (LinearLayout) view.findViewById(R.id.session_live_polls);
        mEmpty = (TextView) view.findViewById(R.id.session_live_empty);
        // Shows the stored polls at once, before the sync started in onResume returns.
        showPolls();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionLiveApi.getInstance().syncPolls(mSessionId, mOnSynced);
    }

    private void showPolls() {
        mPolls.removeAllViews();
        Cursor cursor = SessionLiveApi.getInstance().getPolls(mSessionId);
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position: 0 id, 1 question, 2 options JSON, 3 results JSON;
                // a non-null column 5 marks the poll answered.
                addPoll(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(5) != null);
            }
        } finally {
            cursor.close();
        }
        // The empty text shows when no poll was added, including when every stored poll failed to
        // parse.
        mEmpty.setVisibility(mPolls.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void addPoll(final long pollId, String question, String optionsJson, String resultsJson, boolean answered) {
        JSONArray options;
        JSONArray results;
        try {
            options = new JSONArray(optionsJson);
            // With no results stored, the empty array makes every count read as 0 through optInt.
            results = resultsJson == null ? new JSONArray() : new JSONArray(resultsJson);
        } catch (JSONException e) {
            // A poll with bad JSON is skipped whole, its question included.
            return;
        }
        TextView title = new TextView(getActivity());
        title.setText(question);
        mPolls.addView(title);
        for (int i = 0; i < options.length(); i++) {
            final int option = i;
            if (answered) {
                TextView result = new TextView(getActivity());
                // Option i pairs with results entry i; options ["Yes","No"] with results [7,3]
                // give "Yes" with 7 and "No" with 3.
                result.setText(getString(R.string.session_live_votes, options.optString(i), results.optInt(i)));
                mPolls.addView(result);
            } else {
                Button vote = new Button(getActivity());
                vote.setText(options.optString(i));
                vote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the option's index, not its text.
                        SessionLiveApi.getInstance().answerPoll(mSessionId, pollId, option, mOnSynced);
                        // Redraws at once from what getPolls returns now, and again when
                        // answerPoll's callback runs.
                        showPolls();
                    }
                });
                mPolls.addView(vote);
            }
        }
    }
}
