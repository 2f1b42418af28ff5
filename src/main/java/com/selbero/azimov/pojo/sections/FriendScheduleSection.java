package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.store.ShareMyScheduleStore;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.ViewUtil;

/**
 * The schedule of a friend (style FRIEND_SCHEDULE) on the friend's attendee page: the events the
 * attendee shares with the logged-in user, from the backend (ShareMyScheduleStore). A row opens
 * the event. Hidden until the backend answers, and when the attendee shares no schedule.
 */
public class FriendScheduleSection extends DetailsSectionImpl {

    /**
     * The rows, filled when the friends are loaded
     */
    private LinearLayout mList;
    private boolean mLoaded;

    public FriendScheduleSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected View initView() {
        mList = new LinearLayout(getActivity());
        mList.setOrientation(LinearLayout.VERTICAL);
        ShareMyScheduleStore.getInstance().sync(new OnFinishListenerWithErrorMsg() {
            @Override
            public void onFinish(Boolean success, String errorMsg) {
                mLoaded = true;
                notifySectionUpdate();
            }
        });
        return mList;
    }

    /**
     * The query of the events listed
     */
    protected SqlQuery getEventsQuery(Attendee friend) {
        return ShareMyScheduleStore.getInstance().getScheduleQuery(friend);
    }

    @Override
    public void onRefresh() {
        if (mList != null) {
            fillRows();
        }
        super.onRefresh();
    }

    private void fillRows() {
        mList.removeAllViews();
        if (!isFriend()) {
            return;
        }
        final Cursor cursor = Database.getDB().query(getEventsQuery((Attendee) mDataObject));
        try {
            while (cursor.moveToNext()) {
                final long serial = cursor.getLong(0);
                final String time = Event.getDateTimeFormatted(cursor.getString(2), cursor.getString(3), cursor.getString(4));
                mList.addView(ViewUtil.MakeRowItem.with(getActivity(), cursor.getString(1))
                        .setSubtitle(time)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ReplaceInfoUtil.post(new Event(serial));
                            }
                        }).getView());
            }
        } finally {
            cursor.close();
        }
    }

    private boolean isFriend() {
        return mLoaded && ShareMyScheduleStore.getInstance().getFriend(mDataObject.serial()) != null;
    }

    /**
     * Only on another attendee's page while the user is logged in; shown once the attendee is
     * known to share a schedule with events in the list.
     */
    @Override
    public Status getStatus() {
        final String me = ShareMyScheduleStore.getInstance().getMySerial();
        if (!mDataObject.isType(Attendee.TYPE) || me == null || me.equals(String.valueOf(mDataObject.serial()))) {
            return Status.NOT_ATTACHED;
        }
        return mList != null && mList.getChildCount() > 0 ? Status.VISIBLE : Status.HIDDEN;
    }
}
