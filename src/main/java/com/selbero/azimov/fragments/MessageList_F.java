package com.selbero.azimov.fragments;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.alert.AlertUtil;
import com.squareup.otto.Subscribe;

/**
 * A list of messages loaded from the user DB, with an optional box to write one (the layout's
 * message_input and message_send). As it is (/messages without a serial) it lists the direct
 * message conversations, the latest first; a tap opens the conversation. The list is synced with
 * the backend when it opens.
 */
public class MessageList_F extends AzimovFragmentImpl implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_MESSAGES = 0;

    private RowAdapter mAdapter;
    private EditText mEtMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEtMessage = (EditText) view.findViewById(R.id.message_input);
        final View send = view.findViewById(R.id.message_send);
        if (send != null) {
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(mEtMessage.getText().toString().trim());
                }
            });
        }
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);
        final ListView list = (ListView) getView().findViewById(R.id.message_list);
        mAdapter = getAdapter();
        list.setAdapter(mAdapter);
        list.setEmptyView(getView().findViewById(R.id.message_list_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(id);
            }
        });
        launchLoader();
        refreshData();
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    @Subscribe
    public void onDirectMessagesSynced(AttendeeMessagingApi.OnNewDirectMessagesSynced ev) {
        launchLoader();
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.dm_title);
    }

    /**
     * @return the adapter of the rows; here the conversations
     */
    protected RowAdapter getAdapter() {
        return new ConversationAdapter(getActivity());
    }

    /**
     * A row was tapped; here it opens the conversation with the row's attendee.
     */
    protected void onItemSelected(long id) {
        DirectMessageConversation_Fragment.launch((int) id);
    }

    /**
     * Fetches new messages from the backend.
     */
    protected void refreshData() {
        AttendeeMessagingApi.getInstance().syncDirectMessages(getApplicationContext());
    }

    /**
     * Stores and sends the text the user wrote; the list has no box to write in.
     */
    protected void onMessageSent(String text) {
    }

    /**
     * @return the warning shown when the user sends an empty message
     */
    protected int getMandatoryMessageWarningResId() {
        return R.string.attendee_direct_message_mandatory;
    }

    /**
     * Sends the text, then clears the box and reloads the list; an empty text only shows the
     * warning.
     */
    protected void sendMessage(String text) {
        if (TextUtils.isEmpty(text)) {
            AlertUtil.getActionableAlert(getView()).text(getMandatoryMessageWarningResId()).show();
            return;
        }
        onMessageSent(text);
        if (mEtMessage != null) {
            mEtMessage.setText("");
        }
        launchLoader();
    }

    /**
     * (Re)loads the rows.
     */
    protected void launchLoader() {
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_MESSAGES, null, this);
        }
    }

    /**
     * @return true when the screen shows inside a dialog
     */
    protected boolean isDialog() {
        return getParentFragment() instanceof DialogFragment;
    }

    /**
     * @return the dialog the screen shows in, or null
     */
    protected Dialog getDialog() {
        return isDialog() ? ((DialogFragment) getParentFragment()).getDialog() : null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return DirectMessages.getConversations(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * A conversation row: the other attendee, the latest message and the unread count.
     */
    private static class ConversationAdapter extends RowAdapter {

        ConversationAdapter(Context context) {
            super(context, null, null);
        }

        @Override
        protected int getLayoutResId(Cursor cursor) {
            return R.layout.conversation_row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final int serial = cursor.getInt(0);
            final String name = new Attendee(serial).name();
            ((TextView) view.findViewById(R.id.conversation_name)).setText(TextUtils.isEmpty(name)
                    ? context.getString(R.string.dm_attendee, serial) : name);
            ((TextView) view.findViewById(R.id.conversation_message)).setText(cursor.getString(1));
            final int unread = cursor.getInt(3);
            final TextView unreadView = (TextView) view.findViewById(R.id.conversation_unread);
            unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            unreadView.setText(context.getString(R.string.dm_unread, unread));
        }
    }
}
