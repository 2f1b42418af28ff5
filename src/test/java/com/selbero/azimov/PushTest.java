/*
 * Tests push handling by sending the app the same broadcasts that Airship sends, built by push,
 * and reading the results from the screen dump, the PushServiceAdapter tags and the
 * PersistentStorage inbox. Every test starts the local backend with push.sql first, and most start
 * the app through the Loader to the main screen. Pushes received before the app starts are checked
 * by reading the Loader intent that a notification tap produces and then starting the app with it.
 * After each test, stopBackend closes the activities and stops the backend.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import backend.LocalBackend;

/**
 * Push notifications: registration at start, pushes into the inbox, a tapped notification, the
 * inbox screen, push tags. A push "arrives" as the broadcast Airship sends the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Every test starts a backend on this port after the previous test's backend has been stopped
     * in stopBackend.
     */
    private static final int BACKEND_PORT = 8080;
    private static final File PUSH_DATA = new File("src/test/resources/backend/push.sql");
    /**
     * Venue 1's details link is used both as a url extra and as a deeplink extra.
     */
    private static final String VENUE_LINK = "/details?type=venue&serial=1";

    private final ScreenDriver mScreen = new ScreenDriver();
    private LocalBackend mBackend;

    @Before
    public void startBackend() throws Exception {
        // Any database left open by an earlier test in this JVM is closed.
        Database.close();
        mBackend = LocalBackend.start(BACKEND_PORT, PUSH_DATA);
    }

    @After
    public void stopBackend() {
        LoginTest.closeActivities(mScreen);
        mBackend.stop();
    }

    private boolean shows(String text) {
        return mScreen.screen().contains(text);
    }

    /** From the launcher (or a tapped notification's intent) to the main screen. */
    private void startApp(Intent intent) {
        mScreen.start(Loader.class, intent);
        loadToMainScreen();
    }

    /** The Loader's steps, past the Play services dialog, to the main screen. */
    private void loadToMainScreen() {
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        // The main screen has to be the current activity before any dialog left behind is
        // dismissed.
        assertTrue(mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity, 10000));
        // after an earlier test in this JVM both Play services checks of the Loader ask: the second
        // dialog stays behind, showing, when the Loader is gone
        while (mScreen.dialog() != null && shows("Continue without")) {
            mScreen.dialog().dismiss();
        }
    }

    /** What Airship broadcasts for a push: a notification id when it showed one (it has an alert). */
    private static Intent push(String action, String pushId, String alert, String extraKey, String extraValue) {
        Bundle bundle = new Bundle();
        bundle.putString(PushMessage.EXTRA_CANONICAL_PUSH_ID, pushId);
        if (alert != null) {
            bundle.putString(PushMessage.EXTRA_ALERT, alert);
        }
        if (extraKey != null) {
            bundle.putString(extraKey, extraValue);
        }
        Intent intent = new Intent(action).putExtra(PushManager.EXTRA_PUSH_MESSAGE_BUNDLE, bundle);
        if (alert != null) {
            intent.putExtra(PushManager.EXTRA_NOTIFICATION_ID, pushId.hashCode());
        }
        return intent;
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Running the driver for 100 ms lets the receiver's work on the main thread finish before
        // the test checks anything.
        mScreen.run(100);
    }

    /**
     * The count is read from storage directly, with a new instance opened and closed, so it does
     * not depend on what the screen shows.
     */
    private static int unreadCount() {
        PersistentStorage storage = new PersistentStorage();
        storage.open(RuntimeEnvironment.getApplication());
        int unread = storage.pushUnreadMessageCount();
        storage.close();
        return unread;
    }

    @Test
    public void storageListsOnlyUnreadWhenAskedAndKeepsTheLastRating() {
        PersistentStorage storage = new PersistentStorage();
        storage.open(RuntimeEnvironment.getApplication());
        // One read message and one unread message are stored, so asking for the unread list only
        // gives a count of 1.
        storage.addPushMessage("m1", "Read", PersistentStorage.PushMessageState.READ, null, null);
        storage.addPushMessage("m2", "Unread", PersistentStorage.PushMessageState.UNREAD, null, null);
        android.database.Cursor unread = storage.pushMessagesCursor(false);
        assertEquals(1, unread.getCount());
        unread.close();
        storage.setRatingForImage("img", 2);
        // The second rating replaces the first, so 2 and then 5 reads back as 5.
        storage.setRatingForImage("img", 5);
        assertEquals(5, storage.ratingForImage("img"));
        storage.close();
    }

    @Test
    public void theAppRegistersForPushAtStartWithItsPidTag() {
        startApp(new Intent(Intent.ACTION_MAIN));

        PushServiceAdapter push = PushServiceAdapter.getInstance();
        assertTrue(push.isStarted());
        assertTrue(push.isPushEnabled());
        assertNotNull(push.getDevicePushId());
        // The project tag is added after start and not straight away, so the test waits for it.
        assertTrue(mScreen.runUntil(() -> push.getTags().contains("pid/demo"), 5000));
    }

    @Test
    public void twoPushesShowUnreadInTheInboxAndOpeningOneMarksItRead() {
        startApp(new Intent(Intent.ACTION_MAIN));
        broadcast(push(PushManager.ACTION_PUSH_RECEIVED, "push-1", "Doors open at 9", null, null));
        broadcast(push(PushManager.ACTION_PUSH_RECEIVED, "push-2", "See the main stage", "url", VENUE_LINK));

        // The Messages entry shows the unread count next to it, which is 2 after the two pushes.
        assertTrue(mScreen.runUntil(() -> shows("text: Messages | text: 2"), 2000));
        // Posting this navigation opens the inbox inside the running app.
        ReplaceInfoUtil.post(new Nav("/richpush"));
        assertTrue(mScreen.runUntil(() -> shows("See the main stage"), 2000));
        String inbox = mScreen.screen();
        // (?s) lets the pattern span lines. The newest push comes first, with any text without a
        // bar between its text and "New".
        assertTrue(inbox, inbox.matches("(?s).*row 0: text: See the main stage \\| text: [^|]+ \\| text: New\n"
                + "  row 1: text: Doors open at 9 \\| text: [^|]+ \\| text: New\n.*"));

        assertTrue(mScreen.tap("Doors open at 9"));
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() != null, 2000));
        assertTrue(shows("== dialog\n  text: Doors open at 9"));
        assertTrue(mScreen.tap("OK"));
        // Row 1 still lists the message, but its "New" mark has gone.
        assertTrue(mScreen.runUntil(() -> shows("row 1: text: Doors open at 9 | text: ") && !shows("Doors open at 9 | text: New"), 2000));
        assertTrue(shows("text: Messages | text: 1"));
        // Only push-2 is still unread.
        assertEquals(1, unreadCount());
    }

    @Test
    public void aPushWithoutAlertTextIsKeptAndOpensItsUrl() {
        startApp(new Intent(Intent.ACTION_MAIN));
        // A silent push has no notification id, and it is still kept as an unread message.
        broadcast(push(PushManager.ACTION_PUSH_RECEIVED, "push-3", null, "url", "https://example.org/programme"));
        assertEquals(1, unreadCount());

        ReplaceInfoUtil.post(new Nav("/richpush"));
        assertTrue(mScreen.runUntil(() -> shows("row 0: text: "), 2000));
        // The row has no text, so its "New" mark is what gets tapped.
        assertTrue(mScreen.tap("New"));

        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/programme", browser.getDataString());
        // Opening the message marks it as read, even though it went straight to the browser.
        assertEquals(0, unreadCount());
    }

    @Test
    public void tappingAPushStartsTheLoaderThatOpensItInTheInbox() {
        Application app = RuntimeEnvironment.getApplication();
        // These broadcasts come before any activity has started, and idling the main looper
        // delivers them.
        app.sendBroadcast(push(PushManager.ACTION_PUSH_RECEIVED, "push-1", "Doors open at 9", null, null));
        app.sendBroadcast(push(PushManager.ACTION_NOTIFICATION_OPENED, "push-1", "Doors open at 9", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        Intent loader = shadowOf(app).getNextStartedActivity();
        assertEquals(Loader.class.getName(), loader.getComponent().getClassName());
        // The navigation extra is a Uri that names the inbox with the push's id as serial.
        assertEquals("/richpush?serial=push-1", loader.getParcelableExtra(Constants.NAVIGATION).toString());

        startApp(loader);
        assertTrue(mScreen.runUntil(() -> shows("== dialog\n  text: Doors open at 9"), 5000));
        // The Loader opens the message in the inbox, which marks it as read.
        assertEquals(0, unreadCount());
    }

    @Test
    public void tappingADeeplinkPushOpensTheVenuesDetailsAndKeepsNoMessage() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(push(PushManager.ACTION_PUSH_RECEIVED, "push-4", "Main stage now", "deeplink", VENUE_LINK));
        app.sendBroadcast(push(PushManager.ACTION_NOTIFICATION_OPENED, "push-4", "Main stage now", "deeplink", VENUE_LINK));
        shadowOf(Looper.getMainLooper()).idle();
        Intent loader = shadowOf(app).getNextStartedActivity();

        startApp(loader);
        Uri nav = mScreen.activity().getIntent().getParcelableExtra(Constants.NAVIGATION);
        assertEquals(VENUE_LINK, nav.toString());
        // The deeplink goes to the venue's details screen, and nothing is stored in the inbox.
        assertTrue(mScreen.runUntil(() -> shows("== DualPanelActivity: Main Stage"), 5000));
        assertEquals(0, unreadCount());

        // a link with a space in it is no strict URI, and is received all the same
        broadcast(push(PushManager.ACTION_PUSH_RECEIVED, "push-5", "Main stage now", "deeplink", VENUE_LINK + "&title=Main Stage"));
        // The count stays at 0, because deeplink pushes are not kept.
        assertEquals(0, unreadCount());
    }

    @Test
    public void tagLinksAndRolesChangeThePushTags() {
        startApp(new Intent(Intent.ACTION_MAIN));
        PushServiceAdapter push = PushServiceAdapter.getInstance();

        // The add and remove lists are comma-separated tag names.
        ReplaceInfoUtil.post(new Nav("/tag_urban_airship?add=hall_b"));
        assertTrue(mScreen.runUntil(() -> push.getTags().contains("hall_b"), 2000));
        // One link can add two tags and remove hall_b at the same time.
        ReplaceInfoUtil.post(new Nav("/tag_urban_airship?add=vip,hall_a&remove=hall_b"));
        assertTrue(mScreen.runUntil(() -> push.getTags().contains("vip") && push.getTags().contains("hall_a")
                && !push.getTags().contains("hall_b"), 2000));

        // as the login does for each of the user's roles: none is lost
        push.addRoleTag("speaker");
        push.addRoleTag("staff");
        // Role tags get a "role/" prefix and are added to the existing tags, so the link tags and
        // the project tag are still there.
        assertTrue(push.getTags().toString(), push.getTags().containsAll(
                Arrays.asList("role/speaker", "role/staff", "vip", "hall_a", "pid/demo")));
    }
}
