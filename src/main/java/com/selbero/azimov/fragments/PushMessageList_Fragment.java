/*
 * Lists the push messages kept in a PersistentStorage opened in onCreate and closed in onDestroy,
 * so the storage is open for as long as the fragment lives. loadMessages reads them into the
 * adapter on every resume and on every PushStatusChanged event. openMessage, reached from a row
 * tap or from the nav serial on first creation, marks the message read and posts PushStatusChanged
 * itself, so the list redraws with the unread mark gone.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.PersistentStorage.PushMessageState;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.PushStatusChanged;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The push inbox (/richpush): the push messages received, newest first, the unread ones marked.
 * Opening one marks it read and opens its url (a web page, or a route of the app), or shows its
 * text. With a serial (/richpush?serial=&lt;push id&gt;, from a tapped notification) that message
 * opens at once.
 */
public class PushMessageList_Fragment extends AzimovFragmentImpl implements AdapterView.OnItemClickListener {

    private PersistentStorage mStorage;

    private PushMessageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every read and write below needs the storage open, from here until onDestroy.
        mStorage = new PersistentStorage();
        mStorage.open(getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_push_message_list, container, false);
        final ListView list = (ListView) view.findViewById(R.id.push_message_list);
        // The adapter lives with the view; loadMessages fills it, so it can only run after
        // onCreateView.
        mAdapter = new PushMessageAdapter(getActivity());
        list.setAdapter(mAdapter);
        list.setEmptyView(view.findViewById(R.id.push_message_empty));
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        final Nav nav = getNav();
        // Only on first creation: after a rotation savedInstanceState is set and the message is
        // not opened a second time.
        if (savedInstanceState == null && nav != null && !TextUtils.isEmpty(nav.getSerial())) {
            openMessage(nav.getSerial());
        }
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, catching messages or states changed while another screen was
        // shown.
        loadMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStorage.close();
    }

    @Subscribe
    public void onPushStatusChanged(PushStatusChanged event) {
        loadMessages();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows hold their message id, so the tap opens by id, not by position.
        openMessage(mAdapter.getItem(position).mMessageId);
    }

    /**
     * Reads the stored messages, newest first, into the list.
     */
    private void loadMessages() {
        final List<PushMessage> messages = new ArrayList<>();
        // Each row's unread flag compares the stored state with PushMessageState.UNREAD.ordinal(),
        // so states are read as enum ordinals.
        final Cursor cursor = mStorage.pushMessagesCursor(true);
        try {
            while (cursor.moveToNext()) {
                messages.add(new PushMessage(
                        cursor.getString(cursor.getColumnIndex(PersistentStorage.PUSHMESSAGES_FIELD_MESSAGEID)),
                        cursor.getString(cursor.getColumnIndex(PersistentStorage.PUSHMESSAGES_FIELD_MESSAGE)),
                        cursor.getString(cursor.getColumnIndex(PersistentStorage.PUSHMESSAGES_FIELD_DATE)),
                        cursor.getInt(cursor.getColumnIndex(PersistentStorage.PUSHMESSAGES_FIELD_STATE))
                                == PushMessageState.UNREAD.ordinal()));
            }
        } finally {
            // Closed even when reading a row throws.
            cursor.close();
        }
        // The adapter is emptied and refilled each time, never merged, so a removed message
        // disappears.
        mAdapter.clear();
        mAdapter.addAll(messages);
    }

    /**
     * Marks the message read, then opens its url, or shows its text when it has no url.
     */
    private void openMessage(String messageId) {
        // Marked read before anything opens, so the mark holds even when the browser or a route
        // takes over the screen.
        mStorage.setPushMessageState(messageId, PushMessageState.READ);
        final String url = mStorage.getMessageExtraUrl(messageId);
        final String text = mStorage.getPushMessage(messageId);
        // Tells every subscriber, this list included, that a state changed; here loadMessages then
        // redraws without the unread mark.
        BusProvider.post(new PushStatusChanged());

        if (!TextUtils.isEmpty(url)) {
            // Only http and https urls go to the browser; any other url, such as "/psn", is taken
            // as a route of the app.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                Util.browser_intent(getActivity(), url);
            } else {
                ReplaceInfoUtil.post(new Nav(url));
            }
        } else if (!TextUtils.isEmpty(text)) {
            // With neither url nor text nothing opens, though the message is still marked read.
            new AlertDialog.Builder(getActivity())
                    .setMessage(text)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * A row of the inbox.
     */
    private static class PushMessage {
        final String mMessageId;
        final String mText;
        final String mDateReceived;
        /**
         * True when the stored state was UNREAD at the time loadMessages read it.
         */
        final boolean mUnread;

        PushMessage(String messageId, String text, String dateReceived, boolean unread) {
            mMessageId = messageId;
            mText = text;
            mDateReceived = dateReceived;
            mUnread = unread;
        }
    }

    /**
     * Shows a message's text, the local date and time it arrived, and "New" while unread.
     */
    private static class PushMessageAdapter extends ArrayAdapter<PushMessage> {

        /**
         * One formatter per adapter, in the default locale: medium date with short time.
         */
        private final DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        PushMessageAdapter(Context context) {
            super(context, R.layout.push_message_row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.push_message_row, parent, false);
            }
            final PushMessage message = getItem(position);
            ((TextView) row.findViewById(R.id.push_message_text)).setText(message.mText);
            ((TextView) row.findViewById(R.id.push_message_date))
                    .setText(mDateFormat.format(DateUtil.datetime_from_utc(message.mDateReceived)));
            // Set both ways because rows are recycled; otherwise a read row could keep another
            // row's "New" mark.
            row.findViewById(R.id.push_message_unread).setVisibility(message.mUnread ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
