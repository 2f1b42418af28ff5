/*
 * Shows a Meeting as a row in the favorites schedule. buildView inflates a row or reuses one and
 * binds the favorite heart, the time range, the name, the location, a click that opens the
 * meeting, the optional thumbnail and top-right image, the highlight background and the reminder
 * button. Values that can be missing are reset explicitly, so a reused row shows nothing left from
 * the meeting it showed before. Subclasses can swap the layout through getLayoutId, and
 * onReminderClickListener is static so it can be called without an item.
 */
package com.selbero.azimov.pojo;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.interfaces.FavoriteListItem;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.view.FavoriteView;

import java.util.Date;

public class MeetingFavoriteListItem implements FavoriteListItem {
    /**
     * Computed once in the constructor from two config switches; either one being on shows the
     * separator.
     */
    private boolean mShowFavoriteSeparator = false;

    private final FragmentActivity activity;
    private final Meeting meeting;


    public MeetingFavoriteListItem(Meeting meeting, FragmentActivity activity) {
        this.meeting = meeting;
        this.activity = activity;
        mShowFavoriteSeparator = CONFIG.enableEventLeftImageInSchedule() ||
                CONFIG.enableCategoryColorInSchedule();
    }

    @Override
    public View buildView(View convertView) {
        // The time range is built from the meeting's start and end before any view work.
        String time = getTimeString();

        // A recycled row is reused as is, so every field below must be set on each call.
        if (convertView == null) {
            convertView = View.inflate(Controller.getContext(), getLayoutId(), null);
        }

        // add heart
        FavoriteView favorite =
                (FavoriteView) convertView.findViewById(R.id.favorite);
        favorite.initFavoriteViewWith(meeting, "", activity);

        // Color.parseColor throws IllegalArgumentException on text it cannot parse; an empty color
        // leaves the separator color as the view already has it.
        if (!TextUtils.isEmpty(meeting.getColor())) {
            favorite.setSeparatorColor(Color.parseColor(meeting.getColor()));
        }

        // Applied on every bind, so a reused row gets this item's setting.
        favorite.showSeparator(mShowFavoriteSeparator);

        // add time
        TextView tv = (TextView) convertView.findViewById(R.id.date);
        tv.setText(time);

        // add name
        tv = (TextView) convertView.findViewById(R.id.name);
        tv.setText(meeting.name());

        // add location
        tv = (TextView) convertView.findViewById(R.id.subtitle);
        tv.setText(meeting.getLocation());

        // open the meeting on click
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReplaceInfoUtil.post(meeting);
            }
        });

        // hide thumbnail if disabled in config
        View thumbnailLayout = convertView.findViewById(R.id.thumbnail_layout);
        // The thumbnail is only hidden here; nothing in this method makes it visible again.
        if (!CONFIG.showMeetingRowThumbnail()) {
            thumbnailLayout.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.img_registration);
        String topRightImage = meeting.getTopRightImage();
        // Not every layout has img_registration, hence the null check. A meeting without an
        // image clears the one a reused row may show.
        if (imageView != null) {
            Drawable drawable = TextUtils.isEmpty(topRightImage) ? null : Theme.getDrawable(topRightImage, true);
            imageView.setImageDrawable(drawable);
        }

        final View contentLayout = convertView.findViewById(R.id.content_layout);
        // Setting highlight color
        Reflect.setViewBackgroundDrawable(
                contentLayout,
                Theme.DrawableBuilder.with(activity).res(R.color.event_row_highlight).build()
        );

        // Adding reminders
        final View reminder = convertView.findViewById(R.id.reminder);
        final View reminderSeparator = convertView.findViewById(R.id.reminder_separator);

        final AgendaObj agendaObj = meeting.getAgendaObj();
        // The reminder shows only when reminders are enabled, the meeting has an agenda object and
        // it has not started yet.
        if (CONFIG.enableReminders() && agendaObj != null && !agendaObj.hasStarted()) {
            reminder.setVisibility(View.VISIBLE);
            reminderSeparator.setVisibility(View.VISIBLE);
            reminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReminderClickListener(activity, meeting.serial());
                }
            });
            // Shown as active when either a reminder is set or the meeting was added to the
            // calendar.
            reminder.setActivated(agendaObj.hasReminder() || agendaObj.isAddedToCalendar());
        } else {
            reminder.setVisibility(View.GONE);
            reminderSeparator.setVisibility(View.GONE);
            // The listener is cleared so a hidden button on a reused row cannot open a dialog for
            // an earlier meeting.
            reminder.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * The hook subclasses override to use another row layout; the ids looked up in buildView must
     * exist in it.
     */
    protected int getLayoutId() {
        return R.layout.event_row;
    }

    private String getTimeString() {
        return Event.getTimeFormatted(meeting.getStartTime(), meeting.getEndTime(), null);
    }

    @Override
    public Date getStartDate() {
        return meeting.getStartTime();
    }

    /**
     * Passes the serial under "reminder_serial" and shows the dialog with the tag "dialog" on the
     * activity's support fragment manager.
     */
    public static void onReminderClickListener(FragmentActivity fragmentActivity, long serial) {
        ReminderDialog_F reminderDialog = new ReminderDialog_F();
        Bundle bundle = new Bundle();
        bundle.putLong("reminder_serial", serial);
        reminderDialog.setArguments(bundle);
        reminderDialog.show(fragmentActivity.getSupportFragmentManager(), "dialog");
    }
}
