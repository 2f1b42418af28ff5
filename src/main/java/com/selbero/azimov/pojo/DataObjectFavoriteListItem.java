/*
 * Builds the favourites-list row for one data object. buildView inflates row_3lines only when no
 * recycled view is passed, then hides the header, thumbnail and third line, and fills the title, a
 * subtitle from getSubtitle and the favourite mark. A tap on the content posts the object through
 * ReplaceInfoUtil. getStartDate reads the start time from the object's agenda item.
 */
package com.selbero.azimov.pojo;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.interfaces.FavoriteListItem;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.DataObjectUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.view.FavoriteView;

import java.util.Date;

/**
 * Row of the favourites list showing an event, venue, category or attendee: its name, its time
 * (events) or subtitle, and the favourite mark; the row opens its details.
 */
public class DataObjectFavoriteListItem implements FavoriteListItem {

    private final DataObject mObject;
    private final FragmentActivity mActivity;

    public DataObjectFavoriteListItem(DataObject object, FragmentActivity activity) {
        mObject = object;
        mActivity = activity;
    }

    @Override
    public View buildView(View convertView) {
        if (convertView == null) {
            // A recycled view keeps whatever the last bound object set, so every view below is set
            // again on each call.
            convertView = View.inflate(mActivity, R.layout.row_3lines, null);
        }
        convertView.findViewById(R.id.header).setVisibility(View.GONE);
        convertView.findViewById(R.id.thumbnail).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.title)).setText(mObject.name());
        setText((TextView) convertView.findViewById(R.id.subtitle), getSubtitle());
        convertView.findViewById(R.id.subtitle2).setVisibility(View.GONE);

        FavoriteView favorite = (FavoriteView) convertView.findViewById(R.id.favorite);
        favorite.initFavoriteViewWith(mObject, "", mActivity);

        // A new listener is set on each bind, so a recycled row posts its current object, not the
        // one it showed before.
        convertView.findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReplaceInfoUtil.post(mObject);
            }
        });
        return convertView;
    }

    /**
     * @return the day and times of an event, the subtitle of a venue or category, else null
     */
    private String getSubtitle() {
        if (DataObjectUtil.isEvent(mObject)) {
            // Events get their times from time_start, time_stop and time_display. Venues and
            // indexes get their subtitle, and any other object gets null.
            return Event.getDateTimeFormatted(mObject.getString("time_start"), mObject.getString("time_stop"),
                    mObject.getString("time_display"));
        }
        if (DataObjectUtil.isVenue(mObject) || DataObjectUtil.isIndex(mObject)) {
            return mObject.getString("subtitle");
        }
        return null;
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        // Null or "" hides the subtitle. A recycled row whose subtitle was hidden gets it back as
        // VISIBLE here.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public Date getStartDate() {
        AgendaObj agendaObj = mObject.getAgendaObj();
        // An object without an agenda item has no start date, so this returns null.
        return agendaObj != null ? agendaObj.getAgendaStartTime() : null;
    }
}
