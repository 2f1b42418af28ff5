/*
 * Renders a session's live message stream from stored data and lets the user post to it.
 * showMessages rebuilds the rows from the cursor that SessionLiveApi returns. It runs when the
 * view is created, right after a post, and whenever mOnSynced fires once a sync or post finishes.
 * onResume starts a sync each time the screen shows, so the stored messages are refreshed then.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.SessionLiveApi;

/**
 * The live stream of a session (argument "details_session_id"): its messages, oldest first, and a
 * field to post one. The stream is synced when the screen shows and after each post.
 */
public class SessionLiveStream_F extends Fragment {

    private String mSessionId;
    private LinearLayout mMessages;
    private TextView mEmpty;
    private EditText mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSessionId = getArguments().getString("details_session_id");
        View view = inflater.inflate(R.layout.session_live_stream, container, false);
        mMessages = (LinearLayout) view.findViewById(R.id.session_live_messages);
        mEmpty = (TextView) view.findViewById(R.id.session_live_empty);
        mMessage = (EditText) view.findViewById(R.id.session_live_message);
        view.findViewById(R.id.session_live_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the trim, text of only spaces is not sent, and the field keeps it.
                String message = mMessage.getText().toString().trim();
                if (!TextUtils.isEmpty(message)) {
                    mMessage.setText("");
                    // mOnSynced redraws when the post finishes. The showMessages call right after
                    // this one draws the stored messages without waiting for that.
                    SessionLiveApi.getInstance().postStreamMessage(mSessionId, message, mOnSynced);
                    showMessages();
                }
            }
        });
        showMessages();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionLiveApi.getInstance().syncStream(mSessionId, mOnSynced);
    }

    /**
     * Shared by syncStream and postStreamMessage. It is created together with the fragment, so it
     * already exists when onCreateView's click handler uses it.
     */
    private final OnFinishListener mOnSynced = new OnFinishListener() {
        @Override
        public void onFinish(Boolean success) {
            // Callbacks can arrive after the fragment is detached, and showMessages needs the
            // activity and its resources, so it is skipped then.
            if (isAdded()) {
                showMessages();
            }
        }
    };

    /**
     * Shows the stored messages, a line each: "author: message".
     */
    private void showMessages() {
        mMessages.removeAllViews();
        Cursor cursor = SessionLiveApi.getInstance().getStreamMessages(mSessionId);
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the author, column 1 the text and column 2 a flag. A flag of 1 or an
                // empty author gives the anonymous label; for example, flag 0 with author "" still
                // shows as anonymous.
                String author = cursor.getInt(2) == 1 || TextUtils.isEmpty(cursor.getString(0))
                        ? getString(R.string.session_live_anonymous) : cursor.getString(0);
                TextView row = new TextView(getActivity());
                row.setText(author + ": " + cursor.getString(1));
                mMessages.addView(row);
            }
        } finally {
            // Closing in finally releases the cursor even when building a row throws.
            cursor.close();
        }
        // The empty text shows only when no row at all was added.
        mEmpty.setVisibility(mMessages.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
