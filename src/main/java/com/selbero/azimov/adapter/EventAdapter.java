package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;
import com.selbero.azimov.view.ViewHolder;

import java.util.Date;

/**
 * Event list adapter: an event_row per event of the cursor (the columns of
 * Event.getProjectionEvents(), plus access_restriction / access_effect when the list has them):
 * favourite mark, time, name, subtitle and thumbnail. A tap on a row's content reaches the item
 * click listener with the event serial as the tag.
 */
public class EventAdapter extends RowAdapter {

    public EventAdapter(FragmentActivity activity, Cursor cursor, View.OnClickListener itemClickListener) {
        super(activity, cursor, itemClickListener);
    }

    @Override
    protected int getLayoutResId(Cursor cursor) {
        return R.layout.event_row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        final ViewHolder holder = ViewHolder.get(view);

        final long serial = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        setViewTag(view, serial);

        // a hidden event is left out, a disabled one shows but does not open
        final Restrictions.EventRestrictionStatus status = Restrictions.getInstance().getEventRestrictionStatus(
                context, getString(cursor, "access_restriction"), getString(cursor, "access_effect"));
        view.setVisibility(status == Restrictions.EventRestrictionStatus.HIDDEN ? View.GONE : View.VISIBLE);
        getContentLayout(view).setOnClickListener(
                status == Restrictions.EventRestrictionStatus.NORMAL ? mItemClickListener : null);

        ((FavoriteView) holder.getView(R.id.favorite)).initFavoriteViewWith(new Event(serial), "", mActivity);
        populateTextView((TextView) holder.getView(R.id.date), getTimeText(cursor));
        populateTextView((TextView) holder.getView(R.id.name), getString(cursor, "name"));
        setSubtitle(status, holder, context, getString(cursor, "subtitle"), getString(cursor, "venue_name"),
                getString(cursor, "venue_picture_url"));
        setThumbnail(context, holder, getString(cursor, "picture_url"));
    }

    /**
     * @return the times of the row's event, e.g. "14:00 - 15:00"
     */
    protected String getTimeText(Cursor cursor) {
        return Event.getTimeFormatted(getDate(cursor, "time_start"), getDate(cursor, "time_stop"),
                getString(cursor, "time_display"));
    }

    /**
     * The line under the name: the event's venue, else the event's subtitle; hidden when empty.
     */
    protected void setSubtitle(Restrictions.EventRestrictionStatus status, ViewHolder holder, Context context,
                               String eventSubtitle, String eventVenueName, String venuePictureUrl) {
        final String subtitle = !TextUtils.isEmpty(eventVenueName) ? eventVenueName : eventSubtitle;
        final TextView subtitleTV = (TextView) holder.getView(R.id.subtitle);
        populateVisibleView(subtitleTV, !TextUtils.isEmpty(subtitle));
        populateTextView(subtitleTV, subtitle);
    }

    /**
     * Shows the event's picture, or the event placeholder without one.
     */
    protected void setThumbnail(Context context, ViewHolder holder, String url) {
        populateVisibleView(holder.getView(R.id.thumbnail_layout), true);
        populateImageView((ImageView) holder.getView(R.id.thumbnail), url,
                ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.EVENT));
    }

    protected void populateImageView(ImageView imageView, String url, Drawable placeholder) {
        ImageUtil.PopulateImageView.with(imageView, url).placeholder(placeholder).run();
    }

    /**
     * Opens the reminder dialog of the event.
     */
    public static void onReminderClickListener(FragmentActivity activity, int serial) {
        final ReminderDialog_F dialog = new ReminderDialog_F();
        final Bundle args = new Bundle();
        args.putLong("event_serial", serial);
        dialog.setArguments(args);
        if (!activity.isFinishing()) {
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * @return the value of the column, null when the list has no such column
     */
    protected static String getString(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * @return the date of a UTC time column, or null
     */
    protected static Date getDate(Cursor cursor, String column) {
        final String time = getString(cursor, column);
        return TextUtils.isEmpty(time) ? null : DateUtil.datetime_from_utc(time);
    }
}
