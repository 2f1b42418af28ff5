/*
 * Checks an event's notes, its calendar reminders and its tags, the attendee page, and the
 * favourites list, all against a local backend serving notes_tags.sql. Every test starts the
 * backend in startApp, and most then go through the Loader with startToMainScreen and open "Robot
 * workshop" with openWorkshop. Persistence is checked by stopping the driver and starting the app
 * again. Reminders are checked through Robolectric's alarm and notification shadows, and some
 * tests write rows straight into the user database that UserData exposes. After each test,
 * stopBackend stops the driver and the backend.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.pojo.MeetingFavoriteListItem;
import com.selbero.azimov.services.AttendeeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.text.SimpleDateFormat;

import backend.LocalBackend;

/**
 * An event's notes, reminder and tags on its details screen, the tags screen, and the favourites
 * list, from the menu of notes_tags.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesRemindersTagsTest {
    /**
     * Every test starts a backend on this port after the previous test's backend has been stopped
     * in stopBackend.
     */
    private static final int BACKEND_PORT = 8080;
    /**
     * This path is relative to the working directory, so the tests have to run from the module
     * root.
     */
    private static final File DATA = new File("src/test/resources/backend/notes_tags.sql");

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startApp() throws Exception {
        // Any database left open by an earlier test in this JVM is closed, so the Loader loads the
        // guide again.
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, DATA);
    }

    private void startToMainScreen() {
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        toMainScreen();
    }

    /** On to the main screen, past the Play services notice */
    private void toMainScreen() {
        // On each poll the notice is tapped away if it is showing. The test only finishes once no
        // dialog is left, so a notice that comes back is dismissed on a later poll. The screen
        // dump is passed as the failure message.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> {
            if (shows("Continue without")) {
                mScreen.tap("Continue without");
            }
            return mScreen.activity() instanceof DualPanelActivity && mScreen.dialog() == null;
        }, 30000));
    }

    @After
    public void stopBackend() {
        mScreen.stop();
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    private void startAndOpenWorkshop() {
        startToMainScreen();
        openWorkshop();
    }

    private void openWorkshop() {
        assertTrue(mScreen.tap("Robot workshop"));
        // Either label is accepted, because an earlier step or test may already have set a
        // reminder on the workshop.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("ADD REMINDER") || shows("EDIT REMINDER"), 5000));
    }

    @Test
    public void aNoteWithARatingSurvivesARestartAndIsExported() {
        startAndOpenWorkshop();
        // The spaces around the text are trimmed before the note is used. The export below reads
        // "Bring a laptop" with no spaces.
        assertTrue(mScreen.type("notesEditText", "  Bring a laptop  "));
        RatingBar ratingBar = mScreen.activity().findViewById(R.id.notesRatingBar);
        ratingBar.setRating(4);
        // The activity is paused and resumed before it is stopped, so the note and rating have to
        // survive a pause and then a full restart.
        mScreen.pauseAndResume();

        mScreen.stop();
        startToMainScreen();
        openWorkshop();
        assertTrue(mScreen.screen(), shows("Bring a laptop"));
        assertEquals(4f, ((RatingBar) mScreen.activity().findViewById(R.id.notesRatingBar)).getRating(), 0f);

        assertTrue(mScreen.tap("Export notes"));
        assertTrue(mScreen.runUntil(() -> shows("Export this note"), 2000));
        assertTrue(mScreen.tap("Export this note"));
        // The test gives the export 300 ms to launch its chooser before reading the outgoing
        // intent.
        mScreen.run(300);
        Intent chooser = mScreen.nextOutsideIntent();
        assertNotNull(mScreen.screen(), chooser);
        // A chooser intent carries the real share intent in EXTRA_INTENT, and that intent holds
        // the exported text. Here the text is the title, then the rating out of 5, then the
        // trimmed note.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Robot workshop\nRating: 4/5\nBring a laptop", share.getStringExtra(Intent.EXTRA_TEXT));

        // an empty note keeps its rating, and the text stays empty after the restart
        assertTrue(mScreen.type("notesEditText", ""));
        mScreen.pauseAndResume();
        mScreen.stop();
        startToMainScreen();
        openWorkshop();
        assertFalse(shows("Bring a laptop"));
        assertEquals(4f, ((RatingBar) mScreen.activity().findViewById(R.id.notesRatingBar)).getRating(), 0f);
    }

    @Test
    public void aReminderIsSetOnOneOfTwoOccurrencesAndRemoved() {
        // With WRITE_CALENDAR already granted, ADD REMINDER goes to the occurrence list and does
        // not ask for the permission, which is the case tested by
        // withoutTheCalendarPermissionTheReminderAsksForIt.
        Shadows.shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        startAndOpenWorkshop();
        assertTrue(mScreen.tap("ADD REMINDER"));
        // the workshop is held twice: the occurrences are listed first
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Wed 5 Jun"), 2000));
        // The full label is tapped, which picks the 5 June occurrence out of the workshop's two.
        assertTrue(mScreen.tap("Wed 5 Jun, 14:00 - 15:00"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("30 minutes before"), 2000));
        // The result of this tap is not asserted, and "Set reminder" alone has to succeed.
        mScreen.tap("30 minutes before");
        assertTrue(mScreen.tap("Set reminder"));
        // EDIT REMINDER replaces ADD REMINDER once a reminder exists.
        assertTrue(mScreen.runUntil(() -> shows("EDIT REMINDER"), 2000));

        assertTrue(mScreen.tap("EDIT REMINDER"));
        assertTrue(mScreen.runUntil(() -> shows("Wed 5 Jun"), 2000));
        assertTrue(mScreen.tap("Wed 5 Jun, 14:00 - 15:00"));
        assertTrue(mScreen.runUntil(() -> shows("Remove reminder"), 2000));
        assertTrue(mScreen.tap("Remove reminder"));
        // After removal the button reads ADD REMINDER again, which shows that the workshop has no
        // reminder left.
        assertTrue(mScreen.runUntil(() -> shows("ADD REMINDER"), 2000));
    }

    @Test
    public void withOnlyTheLaterOccurrenceAheadTheReminderIsForIt() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // The clock is set to 12:00 UTC on 4 June 2030. Only the 14:00 occurrence on 5 June is
        // still ahead, so the reminder names that occurrence directly and does not list both.
        com.pritelor.core.model.Prefs.getInstance().setDebugDatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm zzz").parse("2030-06-04 12:00 UTC"));
        startAndOpenWorkshop();
        assertTrue(mScreen.tap("ADD REMINDER"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Robot workshop, Wed 5 Jun 14:00"), 2000));
        // The debug time is cleared so that later tests run on the real clock.
        com.pritelor.core.model.Prefs.getInstance().setDebugDatetime(null);
    }

    @Test
    public void aReminderSetAgainAfterABootNotifiesAndItsTapOpensTheEvent() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        startAndOpenWorkshop();
        assertTrue(mScreen.tap("ADD REMINDER"));
        assertTrue(mScreen.runUntil(() -> shows("Wed 5 Jun"), 2000));
        assertTrue(mScreen.tap("Wed 5 Jun, 14:00 - 15:00"));
        assertTrue(mScreen.runUntil(() -> shows("30 minutes before"), 2000));
        mScreen.tap("30 minutes before");
        assertTrue(mScreen.tap("Set reminder"));
        assertTrue(mScreen.runUntil(() -> shows("EDIT REMINDER"), 2000));

        // the device restarts with the app closed: its alarms are gone until the boot is received
        mScreen.stop();
        // The database is closed as well, so the reminder has to be rebuilt from stored data and
        // not from state still in memory.
        Database.close();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Cancelling the pending alarm stands in for the device losing its alarms on restart.
        alarms.cancel(Shadows.shadowOf(alarms).peekNextScheduledAlarm().operation);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast has to schedule the alarm again, which is why the test waits for it.
        assertTrue(mScreen.runUntil(() -> Shadows.shadowOf(alarms).peekNextScheduledAlarm() != null, 10000));
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm is 30 minutes before the 14:00 start, so 14:00 minus 30 minutes gives 13:30
        // UTC on 5 June 2030.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm zzz").parse("2030-06-05 13:30 UTC").getTime(), alarm.triggerAtTime);

        // Sending the alarm's PendingIntent does what the alarm would do when it fires.
        alarm.operation.send();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(mScreen.runUntil(() -> Shadows.shadowOf(notifications).size() == 1, 5000));
        Notification reminder = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Robot workshop", Shadows.shadowOf(reminder).getContentTitle());
        // The notification text is the occurrence's day and times, then " - ", then the venue.
        assertEquals("Wed 5 Jun, 14:00 - 15:00 - Main Stage", Shadows.shadowOf(reminder).getContentText());

        // the tap starts the app at the event
        mScreen.start(Loader.class, Shadows.shadowOf(reminder.contentIntent).getSavedIntent());
        toMainScreen();
        // Reaching EDIT REMINDER shows that the tap opened the workshop itself and not just the
        // main screen.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("EDIT REMINDER"), 5000));
        // the user DB outlives the test: no reminder is left for the next
        UserData.getInstance().getdb().execSQL("DELETE FROM " + EventFavorites.TABLE_NAME);
    }

    @Test
    public void withoutTheCalendarPermissionTheReminderAsksForIt() {
        startAndOpenWorkshop();
        assertTrue(mScreen.tap("ADD REMINDER"));
        // The test waits briefly and then checks that the offset choices never appeared, and that
        // the activity asked for WRITE_CALENDAR.
        mScreen.run(300);
        assertFalse(shows("minutes before"));
        String[] requested = Shadows.shadowOf(mScreen.activity()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_CALENDAR, requested[0]);
    }

    @Test
    public void tagsShowAndTheSignedInAttendeeChangesTheirsOnTheirOwnPage() {
        startAndOpenWorkshop();
        // Only the event's own tags are shown, and no edit button appears for an event.
        assertTrue(mScreen.screen(), shows("AI"));
        assertFalse(shows("Robotics"));
        assertFalse(shows("Edit tags"));

        // Ada signs in at the start, opens her own page and edits her tags there
        mScreen.stop();
        // The flag makes the Loader ask for a sign-in before the main screen, as the next wait
        // expects.
        LoginTest.setFlag("CONFIG_login_on_app_start");
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 30000));
        assertTrue(mScreen.type("username", "ada"));
        assertTrue(mScreen.type("password", "analytical"));
        assertTrue(mScreen.tap("Sign in"));
        toMainScreen();
        // the attendee DB the guide downloads once Ada is signed in (Ada is attendee 5)
        AttendeeApi api = AttendeeApi.getInstance();
        // The attendee page can only be opened once the attendee database has been downloaded and
        // the download has finished.
        assertTrue(mScreen.runUntil(() -> api.isDBPresent() && !api.isDatabaseDownloading(), 10000));
        assertTrue(mScreen.screen(), mScreen.tap("Ada Lovelace"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Edit tags"), 5000));
        assertTrue(shows("Design"));
        assertTrue(mScreen.tap("Edit tags"));
        // The driver marks an unchecked box as "[off]", so Robotics starts off.
        assertTrue(mScreen.runUntil(() -> shows("Robotics [off]"), 5000));
        // check boxes toggle without a click listener, so tap() answers false
        mScreen.tap("Robotics");
        // Design starts on, so after both taps Robotics is on and Design is off.
        mScreen.tap("Design");
        assertTrue(mScreen.tap("Save"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Edit tags"), 5000));
        assertTrue(mScreen.screen(), shows("Robotics"));
        // The saved page shows Robotics and no longer shows Design, which confirms both toggles.
        assertFalse(mScreen.screen(), shows("Design"));
    }

    @Test
    public void anAttendeeOpenedWithoutTheAttendeeDbShowsAsAnItemNotFound() {
        // an earlier test's login may have left it in the app's folder
        new File(Database.getDatabaseFolder(RuntimeEnvironment.getApplication()) + "demo_attendees.sqlite").delete();
        startToMainScreen();
        // With no attendee database the tapped entry cannot be resolved, so the details screen
        // opens without a title.
        assertTrue(mScreen.tap("Ada Lovelace"));
        // no name, the sections of an attendee
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("== DualPanelActivity: \n") && shows("text: Design"), 5000));
    }

    @Test
    public void theFavouritesListShowsEachTypeIncludingAMeeting() {
        startToMainScreen();
        // Event 3, venue 1 and meeting 7 are favourited, one of each type. The meeting is written
        // with the current project id so that it belongs to this guide.
        com.selbero.azimov.model.userData.EventFavorites.setFavorite(3, true);
        VenueFavorites.setFavorite(1, true);
        UserData.getInstance().getdb().execSQL("INSERT INTO Meeting (serial, pid, name, location, time_start, time_stop, active) "
                + "VALUES (7, ?, 'Coffee with Ada', 'Lobby', '2030-06-04 11:00:00', '2030-06-04 11:30:00', 1)", new Object[]{Model.getPid()});

        assertTrue(mScreen.tap("My favourites"));
        assertTrue(mScreen.runUntil(() -> shows("Coffee with Ada"), 5000));
        String screen = mScreen.screen();
        // For each type, its heading has to come before its item in the dump.
        assertTrue(screen, screen.indexOf("Sessions") < screen.indexOf("Closing talk"));
        assertTrue(screen, screen.indexOf("Places") < screen.indexOf("Main Stage"));
        assertTrue(screen, screen.indexOf("Meetings") < screen.indexOf("Coffee with Ada"));
        assertTrue(screen, screen.contains("Lobby"));
        // The workshop is not a favourite, so it must not appear as a favourites row with fields
        // after it.
        assertFalse(screen, screen.contains("Robot workshop | "));
    }

    @Test
    public void aMeetingRowBuiltAgainForAPastMeetingDropsTheReminderAndImage() {
        startToMainScreen();
        // The numbered parameter ?1 is used in both rows with one value. INSERT OR REPLACE lets
        // the rows be written again into a user database that outlives the test. Meeting 8 is in
        // 2030 and has a colour image. Meeting 9 is in 2020 and has no image.
        UserData.getInstance().getdb().execSQL("INSERT OR REPLACE INTO Meeting (serial, pid, name, top_right_image, time_start, active) "
                + "VALUES (8, ?1, 'Lunch', '#ff0000', '2030-06-04 12:00:00', 1), (9, ?1, 'Breakfast', NULL, '2020-06-04 08:00:00', 1)",
                new Object[]{Model.getPid()});
        FragmentActivity activity = (FragmentActivity) mScreen.activity();
        // Passing null builds a new row for the future meeting, which shows its reminder and a
        // drawable.
        View row = new MeetingFavoriteListItem(new Meeting(8), activity).buildView(null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.reminder).getVisibility());
        assertNotNull(((ImageView) row.findViewById(R.id.img_registration)).getDrawable());
        // The row is built again from the past meeting's view, so the item has to hide the
        // reminder and clear the image, not keep meeting 8's.
        new MeetingFavoriteListItem(new Meeting(9), activity).buildView(row);
        assertEquals(View.GONE, row.findViewById(R.id.reminder).getVisibility());
        assertNull(((ImageView) row.findViewById(R.id.img_registration)).getDrawable());
    }
}
