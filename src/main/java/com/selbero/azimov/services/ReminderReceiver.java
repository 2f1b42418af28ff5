/*
 * Turns a reminder alarm broadcast into a notification. It reads whether the intent names a
 * meeting serial or an event serial, loads that item's agenda data from the database (opening the
 * database first if it is closed), and builds a notification. Tapping the notification goes to the
 * item's details route.
 */
package com.selbero.azimov.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.AgendaUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.NavUtil;

import java.util.Date;

/**
 * Shows the reminder of an event or meeting when its alarm (set by AgendaUtil) goes off: a
 * notification with its name, day, times and place. A tap opens its details.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Database.isDBOpened()) {
            // The Meeting and Event lookups below read from the database, and nothing else here
            // opens it.
            Database.openAvailableDatabase(context);
        }
        final boolean meeting = intent.hasExtra(AgendaUtil.EXTRA_MEETING_SERIAL);
        // When both extras are present, the meeting extra wins; a missing serial reads as -1.
        final long serial = intent.getLongExtra(meeting ? AgendaUtil.EXTRA_MEETING_SERIAL : AgendaUtil.EXTRA_EVENT_SERIAL, -1);
        final DataObject item = meeting ? new Meeting(serial) : new Event(serial);
        final AgendaObj agenda = item.getAgendaObj();
        final Date start = agenda.getAgendaStartTime();
        // the item is no longer in the guide
        if (start == null) {
            // Returning before any builder work means a stale alarm is dropped with no
            // notification.
            return;
        }
        String text = DateUtil.formatDay(start) + ", " + Event.getTimeFormatted(start, agenda.getAgendaEndTime(), null);
        final String location = agenda.getAgendaLocation();
        if (!TextUtils.isEmpty(location)) {
            text += " - " + location;
        }
        // one notification per alarm: the alarm's data names the item
        final int notificationId = intent.getDataString() != null ? intent.getDataString().hashCode() : (int) serial;
        // notificationId is also the request code passed to toPendingIntent. Without alarm data,
        // the serial is cast to int, which truncates serials beyond the int range.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(agenda.getAgendaTitle())
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(new Nav(NavUtil.ROUTE_DETAILS, item).toPendingIntent(notificationId));
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an id that is already shown replaces that notification rather than
        // adding a second one.
        notificationManager.notify(notificationId, builder.build());
    }
}
