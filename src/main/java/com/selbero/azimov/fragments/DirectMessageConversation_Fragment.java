/*
 * Shows one direct message conversation with another attendee, whose serial travels as a string in
 * the Nav arguments. A loader queries the messages for that attendee, and each finished load marks
 * the conversation as read. Bus events reload the list when a sync touches this attendee or when
 * any pending message has been sent. A message the user sends is stored for that attendee and
 * tracked as an event. When the dataset is set up, the other attendee's name is shown, and any
 * message carried in the Nav is sent once.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DirectMessageConversationAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;

public class DirectMessageConversation_Fragment extends MessageList_F {

    private TextView mTvOtherAttendeeName;

    /* DEEPLINKING */
    public static void launch(int otherAttendeeSerial) {
        // The serial is carried as a string; getAttendeeSerial parses it back.
        Nav nav = new Nav("/messages");
        nav.setSerial(Integer.toString(otherAttendeeSerial));
        ReplaceInfoUtil.post(nav);
    }
    /* ---------- */

    @Subscribe
    public void onNewDirectMessageReceived(AttendeeMessagingApi.OnNewDirectMessagesSynced ev) {

        // Reloads only when the synced batch includes this conversation's attendee.
        if (ev.mOtherAttendeeIds.contains(getAttendeeSerial())) launchLoader();
    }

    @Subscribe
    public void onPendingDirectMessageSent(AttendeeMessagingApi.OnPendingDirectMessageSent ev) {
        // Reloads for any sent message, whichever conversation it belongs to.
        launchLoader();
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    /* ---------- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTvOtherAttendeeName = (TextView) view.findViewById(R.id.other_attendee_name);
    }

    protected int getLayoutResId() {
        return R.layout.direct_message_conversation;
    }

    @Override
    protected RowAdapter getAdapter() {
        return new DirectMessageConversationAdapter(this);
    }

    @Override
    protected void refreshData() {

        // Sync new data
        AttendeeMessagingApi.getInstance().syncDirectMessages(getApplicationContext());
    }

    @Override
    protected void onMessageSent(String text) {

        // Store the sent message
        DirectMessages.addDirectMessageSentFromUser(getApplicationContext(), getAttendeeSerial(), text);

        // Send to Google
        GATrackEvent("Send", "DirectMessageConversation_F");
    }

    @Override
    protected int getMandatoryMessageWarningResId() {
        return R.string.attendee_direct_message_mandatory;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        // Set name
        final int otherAttendeeSerial = getAttendeeSerial();
        final String otherAttendeeName = new Attendee(otherAttendeeSerial).name();

        // In a dialog the name becomes the dialog title, and the inline text view is hidden.
        if (isDialog()) {
            getDialog().setTitle(otherAttendeeName);
            mTvOtherAttendeeName.setVisibility(View.GONE);
        }

        else {
            mTvOtherAttendeeName.setText(otherAttendeeName);
        }

        // Track screen
        Analytics.getInstance().trackScreen("DirectMessageConversation_F/" + otherAttendeeName);

        // Launch Wearable message if available
        Nav nav = getNavFromArgs();
        if (nav != null) {
            String message = nav.getMessage();
            // Null or empty messages are skipped. Otherwise the message is sent as soon as the
            // dataset is initialised, and taken out of the arguments so a recreated screen does
            // not send it again.
            if (! TextUtils.isEmpty(message)) {
                sendMessage(message);
                nav.setMessage(null);
                NavUtil.insertNavToBundle(nav, getArguments());
            }
        }
    }

    /**
     * Returns -1 when there are no Nav arguments; a null or non-numeric serial makes parseInt
     * throw NumberFormatException.
     */
    private int getAttendeeSerial() {

        Nav nav = getNavFromArgs();
        int out = -1;

        if (nav != null)
            out = Integer.parseInt(nav.getSerial());

        return out;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Queries only the messages exchanged with the attendee named in the arguments.
        return DirectMessages.getDirectMessagesByAttendee(getApplicationContext(), getAttendeeSerial());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Load data
        super.onLoadFinished(loader, data);

        // Mark conversation as "read"
        final int otherAttendeeSerial = getAttendeeSerial();
        final AttendeeMessagingApi messageProvider = AttendeeMessagingApi.getInstance();
        messageProvider.flagConversationAsRead(getApplicationContext(), otherAttendeeSerial);
    }
}
