/*
 * Shows a button on an attendee's details page that shares the user's schedule with that attendee
 * through ShareMyScheduleStore, then swaps the button for a done message. initView inflates the
 * layout, stores the button and message, and sets their first state from isSharedWith. share
 * disables the button while the call runs, and its callback re-enables it, sets the shared state
 * and shows a failure text when needed. getStatus leaves the section out for non-attendee objects,
 * when the user has no serial, or on the user's own page.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.store.ShareMyScheduleStore;

/**
 * Share my schedule (style SHARE_MY_SCHEDULE) on another attendee's page: a tap shares the
 * logged-in user's schedule (the favourite events) with that attendee through the backend, who
 * then sees it as a friend's schedule.
 */
public class ShareMyScheduleSection extends DetailsSectionImpl {

    private Button mButton;
    private TextView mMessage;

    public ShareMyScheduleSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected View initView() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.section_share_my_schedule, null);
        mButton = (Button) view.findViewById(R.id.btn_share_my_schedule);
        mMessage = (TextView) view.findViewById(R.id.txt_share_my_schedule);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        // Both fields must already be set here, because showShared writes to the button and the
        // message.
        showShared(ShareMyScheduleStore.getInstance().isSharedWith(mDataObject.serial()));
        return view;
    }

    private void share() {
        // Disabling the button stops a second tap from starting another share while this one is
        // pending.
        mButton.setEnabled(false);
        ShareMyScheduleStore.getInstance().shareWith(mDataObject.serial(), new OnFinishListenerWithErrorMsg() {
            @Override
            public void onFinish(Boolean success, String errorMsg) {
                // Without mButton there are no views to update, so the result is dropped.
                if (mButton == null) {
                    return;
                }
                mButton.setEnabled(true);
                // A null success counts as a failure here.
                showShared(Boolean.TRUE.equals(success));
                if (!Boolean.TRUE.equals(success)) {
                    // showShared(false) has just hidden the message with the done text, so this
                    // replaces that text and shows it, leaving the button visible for another try.
                    mMessage.setText(R.string.share_my_schedule_failed);
                    mMessage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showShared(boolean shared) {
        mButton.setVisibility(shared ? View.GONE : View.VISIBLE);
        mMessage.setText(R.string.share_my_schedule_done);
        mMessage.setVisibility(shared ? View.VISIBLE : View.GONE);
    }

    /**
     * Only on another attendee's page while the user is logged in.
     */
    @Override
    public Status getStatus() {
        final String me = ShareMyScheduleStore.getInstance().getMySerial();
        // The serial is compared as a string, so "42" from getMySerial matches serial 42 and the
        // section is left out.
        if (!mDataObject.isType(Attendee.TYPE) || me == null || me.equals(String.valueOf(mDataObject.serial()))) {
            return Status.NOT_ATTACHED;
        }
        return Status.VISIBLE;
    }
}
