/*
 * Fills each direct message row by fixed column indexes, so the query must return its columns in
 * that order. The sent column picks the author label, the row's alignment and whether a status
 * line shows.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;

/**
 * The rows of a direct message conversation (DirectMessages.getDirectMessagesByAttendee): who
 * wrote each message, its text, and for the user's own messages whether it is sent and read.
 */
public class DirectMessageConversationAdapter extends RowAdapter {

    /**
     * Columns 0 and 3 are not read here.
     */
    private static final int COL_MESSAGE = 1;
    private static final int COL_SENT = 2;
    private static final int COL_SYNCHRONISED = 4;
    private static final int COL_READ = 5;
    private static final int COL_OTHER_ATTENDEE = 6;

    public DirectMessageConversationAdapter(Fragment fragment) {
        // The adapter starts with no rows and no click listener.
        super(fragment.getActivity(), null, null);
    }

    @Override
    protected int getLayoutResId(Cursor cursor) {
        return R.layout.direct_message_row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parent sets the content layout's click listener to the null listener, so these rows
        // do nothing when tapped.
        super.bindView(view, context, cursor);
        final boolean sent = cursor.getInt(COL_SENT) == 1;
        final TextView author = (TextView) view.findViewById(R.id.dm_author);
        final TextView message = (TextView) view.findViewById(R.id.dm_message);
        final TextView status = (TextView) view.findViewById(R.id.dm_status);

        final String name = sent ? context.getString(R.string.dm_you)
                : new Attendee(cursor.getLong(COL_OTHER_ATTENDEE)).name();
        // When the attendee has no name, the label is dm_attendee filled with the other attendee's
        // serial.
        author.setText(TextUtils.isEmpty(name)
                ? context.getString(R.string.dm_attendee, cursor.getInt(COL_OTHER_ATTENDEE)) : name);
        message.setText(cursor.getString(COL_MESSAGE));

        // the user's messages on the right, with their state
        final int gravity = sent ? Gravity.END : Gravity.START;
        author.setGravity(gravity);
        message.setGravity(gravity);
        status.setGravity(gravity);
        if (sent) {
            status.setVisibility(View.VISIBLE);
            // Read takes precedence. read=1 shows read whatever the synchronised value is; read=0
            // with synchronised=1 shows sent; both 0 shows sending.
            status.setText(cursor.getInt(COL_READ) == 1 ? R.string.dm_status_read
                    : cursor.getInt(COL_SYNCHRONISED) == 1 ? R.string.dm_status_sent : R.string.dm_status_sending);
        } else {
            // GONE rather than left as it was, so a recycled row that was a sent message loses its
            // status line.
            status.setVisibility(View.GONE);
        }
    }
}
