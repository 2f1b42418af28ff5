package com.selbero.azimov.pojo.sections;

import android.database.Cursor;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.store.ShareMyScheduleStore;
import com.selbero.azimov.util.SqlQuery;

/**
 * The favourites in common with a friend (style FRIEND_COMMON_FAVORITES) on the friend's attendee
 * page: the events of the friend's shared schedule that are also the user's favourites.
 */
public class CommonFavoritesSection extends FriendScheduleSection {

    public CommonFavoritesSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected SqlQuery getEventsQuery(Attendee friend) {
        return ShareMyScheduleStore.getInstance().getEventsInCommonQuery(friend);
    }
}
