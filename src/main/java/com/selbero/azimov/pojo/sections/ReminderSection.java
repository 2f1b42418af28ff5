/*
 * Shows an add or edit reminder row for an Event, covering the event and its sibling occurrences.
 * A background thread reads the event and its siblings from a cursor, keeps only the remindable
 * ones as Sibling entries, then swaps the list in and refreshes the view on the main thread. A
 * click checks the calendar write permission and then opens either a reminder dialog for one
 * serial or a picker of occurrences. Between onResume and onPause, the section receives reminder
 * and calendar change events from the Otto bus and updates the cached flags, the button state and
 * the title. Its status depends on a config switch and on whether any remindable occurrence was
 * found.
 */
package com.selbero.azimov.pojo.sections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.OnAgendaObjCalendarChanged;
import com.selbero.azimov.pojo.OnAgendaObjReminderChanged;
import com.selbero.azimov.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ReminderSection extends DetailsSectionImpl implements LifeCycleObserver {

    /**
     * Starts empty, so getStatus, setReminder and hasReminderOrCalendar work before loading ends.
     * The list is replaced whole on the main thread rather than filled from the worker thread.
     */
    private List<Sibling> mSelfAndSiblings = new Vector<>();
    private DangerousPermissionHelper mReminderPermissionHelper =
            new DangerousPermissionHelper("android.permission.WRITE_CALENDAR");
    /**
     * Held weakly, so get() may return null once the fragment is gone; the click handler checks
     * for this.
     */
    private WeakReference<Fragment> mWrFragment;

    public ReminderSection(Cursor sectionInfo, DetailsView detailsView, DataObject dataObject) {
        super(sectionInfo, detailsView, dataObject);
        mWrFragment = detailsView.getFragment();
    }

    private void initSection() {
        // The cast requires the data object to be an Event.
        Event event = (Event) mDataObject;
        // The loader is created on the calling thread, but only loadInBackground runs on the
        // worker thread.
        final CursorLoader selfAndSiblingsCursorLoader = event.selfAndSiblingsCursorLoader(mContext);
        // The handler is bound to the main looper, so the finished list is applied on the UI
        // thread.
        final Handler handler = new Handler(mContext.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor selfAndSiblingsCursor = selfAndSiblingsCursorLoader.loadInBackground();
                // Sized to the full cursor, but only remindable occurrences are added, so it can
                // end up shorter or empty. It replaces mSelfAndSiblings on the main thread once full.
                final List<Sibling> selfAndSiblings = new ArrayList<>(selfAndSiblingsCursor.getCount());
                while (selfAndSiblingsCursor.moveToNext()) {
                    // Column positions are looked up by name in the event projection.
                    int serial = selfAndSiblingsCursor.getInt(Event.getProjectionEvents().index("_id"));
                    String timeStart = selfAndSiblingsCursor.getString(Event.getProjectionEvents().index("event.time_start"));
                    String timeStop = selfAndSiblingsCursor.getString(Event.getProjectionEvents().index("event.time_stop"));
                    String timeDisplay = selfAndSiblingsCursor.getString(Event.getProjectionEvents().index("event.time_display"));
                    // This formatted time is the label shown for the occurrence in the picker,
                    // through Sibling.toString.
                    String time = Event.getDateTimeFormatted(timeStart, timeStop, timeDisplay);
                    Event.EventAgenda agendaObj = new Event.EventAgenda(new Event(serial));
                    // The flag is true when the occurrence has either a reminder or a calendar
                    // entry.
                    if (agendaObj.isRemindable()) {
                        selfAndSiblings.add(new Sibling(serial, time, agendaObj.hasReminder() || agendaObj.isAddedToCalendar()));
                    }
                }
                selfAndSiblingsCursor.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After the swap, the title and button are refreshed and visibility is
                        // recomputed, since the status can change between HIDDEN and VISIBLE.
                        mSelfAndSiblings = selfAndSiblings;
                        updateViewState();
                        toggleVisibilityFromStatus();
                    }
                });
            }
        }).start();
    }

    @Subscribe
    public void onReminderChange(OnAgendaObjReminderChanged event) {
        // Both bus events lead to the same handler and differ only in the name of their all-items
        // flag.
        onReminderOnCalendarChanged(event.mAgendaObj, event.mAllEvents);
    }

    @Subscribe
    public void onCalendarChange(OnAgendaObjCalendarChanged event) {
        onReminderOnCalendarChanged(event.mAgendaObj, event.mAllItems);
    }


    /**
     * @param agendaObj obj changed
     * @param allItems  indicate that all items were modified
     */
    private void onReminderOnCalendarChanged(AgendaObj agendaObj, boolean allItems) {
        // A bulk change reads every cached sibling flag again; a single-item change updates the
        // first matching sibling.
        if (allItems) {
            // Builds a fresh EventAgenda for each sibling so the stored state is read again.
            for (Sibling sibling : mSelfAndSiblings) {
                Event.EventAgenda siblingAgenda = new Event.EventAgenda(new Event(sibling.serial));
                sibling.hasReminderOrCalendar = siblingAgenda.hasReminder() || siblingAgenda.isAddedToCalendar();
            }
        }
        // The view is refreshed when this section's own event changed or after a bulk change.
        if (mDataObject.equals(agendaObj) || allItems) {
            updateViewState();
        }
        if (!allItems) {
            if (mSelfAndSiblings != null) {
                for (Sibling sibling : mSelfAndSiblings) {
                    // Matching is by serial, and only the first match is updated. For example, a
                    // change to serial 42 sets that sibling's flag and stops.
                    if (agendaObj.getAgendaSerial() == sibling.serial) {
                        sibling.hasReminderOrCalendar = agendaObj.hasReminder() || agendaObj.isAddedToCalendar();
                        updateViewState();
                        return;
                    }
                }
            }
        }
    }


    @Override
    public DetailsSection.Status getStatus() {
        // NOT_ATTACHED when reminders are off in config. Otherwise VISIBLE with at least one
        // remindable occurrence and HIDDEN with none, which is also the case until the background
        // load finishes.
        if (!isReminderEnabled()) {
            return DetailsSection.Status.NOT_ATTACHED;
        }
        return !mSelfAndSiblings.isEmpty() ? DetailsSection.Status.VISIBLE : DetailsSection.Status.HIDDEN;
    }

    protected Boolean isReminderEnabled() {
        return CONFIG.enableReminders();
    }

    @Override
    protected View initView() {
        View view = View.inflate(mContext, R.layout.section_reminder, null);
        // is image enabled?
        boolean imageEnabled = Theme.getThemeBoolean("THEME_DETAIL_SECTION_CALENDAR_REMINDER_IMAGE_ENABLED", true);
        if (!imageEnabled) {
            ViewUtil.setVisibility(view.findViewById(R.id.btn_reminder), View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission, a request with code 9 is made through the fragment, but only
                // while that fragment still exists.
                if (mReminderPermissionHelper.isPermissionEnabledByUser()) {
                    setReminder();
                } else {
                    Fragment fragment = mWrFragment.get();
                    if (fragment != null) {
                        mReminderPermissionHelper.requestPermission(R.string.error_permission_add_reminder, fragment, 9);
                    }
                }
            }
        });
        // Loading starts only once the view is built. A click before it finishes sees the initial
        // empty list.
        initSection();
        return view;
    }

    private void setReminder() {
        Event event = (Event) mDataObject;
        // With one remindable occurrence the dialog targets it, with none this event's own serial.
        if (mSelfAndSiblings.size() > 1) {
            // multiple events for this activity - show a selection
            showSiblingSelectionPopup();
        } else {
            // With an empty list the dialog uses this event's serial; with a single entry, say
            // serial 42, it uses 42.
            showReminderPopup(mSelfAndSiblings.isEmpty() ? event.serial() : mSelfAndSiblings.get(0).serial);
        }
    }


    private void showSiblingSelectionPopup() {
        // The picker title says "edit" when the event or any occurrence already has a reminder or
        // calendar entry.
        String title = getTitle(hasReminderOrCalendar());
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ArrayAdapter<Sibling> siblingsSelectionAdapter = new SiblingAdapter(mContext, mSelfAndSiblings);
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setAdapter(siblingsSelectionAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is a position in the same list that backs the adapter.
                            int serial = mSelfAndSiblings.get(which).serial;
                            EventAdapter.onReminderClickListener(activity, serial);
                        }
                    })
                    .setNegativeButton(R.string.done, null)
                    .create()
                    .show();
        }
    }

    /**
     * Create a Reminder Alert with dialog
     *
     * @param serial the rowId (serial) of the relevant event
     */
    private void showReminderPopup(long serial) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ReminderDialog_F dialog = new ReminderDialog_F();
            Bundle args = new Bundle();
            // The dialog receives the target serial under the key "event_serial".
            args.putLong("event_serial", serial);
            dialog.setArguments(args);
            // The dialog is not shown while the activity is finishing.
            if (!activity.isFinishing()) {
                dialog.show(activity.getSupportFragmentManager(), "dialog");
            }
        }
    }


    private void updateViewState() {
        if (mView != null) {
            boolean hasReminderOrCalendar = hasReminderOrCalendar();
            ImageButton reminderBtn = (ImageButton) mView.findViewById(R.id.btn_reminder);
            // The activated state marks that a reminder or calendar entry exists.
            reminderBtn.setActivated(hasReminderOrCalendar);
            TextView titleTV = (TextView) mView.findViewById(R.id.title);
            String title = getTitle(hasReminderOrCalendar);
            titleTV.setText(title);
        }
    }

    private boolean hasReminderOrCalendar() {
        AgendaObj agendaObj = mDataObject.getAgendaObj();
        // The event's own agenda object is checked first, then each cached sibling flag.
        boolean hasReminderOrCalendar = agendaObj != null &&
                (agendaObj.hasReminder() || agendaObj.isAddedToCalendar());
        if (hasReminderOrCalendar) {
            return true;
        }
        for (Sibling sibling : mSelfAndSiblings) {
            if (sibling.hasReminderOrCalendar) {
                return true;
            }
        }
        return false;
    }

    /*---------------------------------------------------------------------------------------------
     * Utils
     *-------------------------------------------------------------------------------------------*/

    private String getTitle(boolean hasReminderOrCalendar) {
        String title;
        if (hasReminderOrCalendar) {
            title = SEMANTICS.detailEventReminderEdit().toUpperCase();
        } else {
            title = SEMANTICS.detailEventReminderAdd().toUpperCase();
        }
        return title;
    }

    /**
     * Returns false, so the back press is not consumed.
     */
    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedState) {

    }

    @Override
    public void onRestore(Bundle savedState) {

    }

    @Override
    public void onSave(Bundle outState) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause limits bus events to the time the section
        // is resumed.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
    }

    @Override
    public void onDestroy() {

    }

    private static class SiblingAdapter extends ArrayAdapter<Sibling> {

        public SiblingAdapter(Context context, List<Sibling> selfAndSiblings) {
            // Each row is filled with toString, which is the occurrence's formatted time, into the
            // text view with id title.
            super(context, R.layout.reminder_sibling, R.id.title, selfAndSiblings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Sibling sibling = getItem(position);
            // INVISIBLE rather than GONE keeps the icon's space, so all rows stay aligned.
            view.findViewById(R.id.ic_reminder).setVisibility(sibling.hasReminderOrCalendar ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }

    /**
     * Holds one remindable occurrence: its serial, its display time and a cached flag. The bus
     * handlers update the flag in place.
     */
    private static class Sibling {
        int serial;
        String time;
        boolean hasReminderOrCalendar;

        private Sibling(int serial, String time, boolean hasReminderOrCalendar) {
            this.serial = serial;
            this.time = time;
            this.hasReminderOrCalendar = hasReminderOrCalendar;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this string, so each picker row displays the occurrence's time.
            return time;
        }
    }
}
