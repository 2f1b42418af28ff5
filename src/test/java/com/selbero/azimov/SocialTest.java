/*
 * Drives the app end to end in Robolectric against a local backend seeded from social.sql. It
 * covers a tagged post with a picture, a second attendee liking and commenting on it, the author
 * deleting it, and a direct message with its read state and a notification reply. Each test begins
 * with newInstall, which resets the static databases, writes a two-person attendee table, starts
 * from Loader and logs in through the profile screen. The backend lives in a static field until
 * stopBackend, so each test depends on what the earlier ones left on the server. Progress is
 * checked by polling the screen text with runUntil and by counting unsynced rows in the user
 * database.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.RemoteInput;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.SocialMessage;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.store.SocialMessageStore;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import javax.imageio.ImageIO;

import backend.LocalBackend;

/**
 * The private social network and the direct messages between two attendees, each test method a
 * new install (a new app data dir) logged in as one of them; the backend, and the stream and
 * messages it keeps, stays for the whole class, so the methods run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {
    /**
     * Port the local backend listens on; a_ expects the uploaded picture's URL to point at
     * localhost on this port.
     */
    private static final int BACKEND_PORT = 8080;
    /**
     * Script the backend is seeded with on its first start only; later tests work on the data the
     * earlier ones changed.
     */
    private static final File SOCIAL = new File("src/test/resources/backend/social.sql");
    /**
     * Shared post text: a_ writes it, b_ expects to see it, and the word after '#' becomes the
     * post's single hash tag.
     */
    private static final String POST = "Sunset at the #harbour";

    /**
     * Null until the first newInstall; static because JUnit makes a new SocialTest for each test
     * method, and the server must outlive them.
     */
    private static LocalBackend sBackend;

    /**
     * Built anew with each test instance, so no screen state carries over between tests.
     */
    private final ScreenDriver mScreen = new ScreenDriver();

    /** A new install with the attendee DB (the names), logged in as the user */
    private void newInstall(String user, String pass) throws Exception {
        // Robolectric keeps statics between tests, so the open event database is closed and the
        // user database deleted here to make each test a fresh install.
        Database.close();
        Settings.onDatabaseOpen();
        UserData.getInstance().deleteDB();
        if (sBackend == null) {
            sBackend = LocalBackend.start(BACKEND_PORT, SOCIAL);
        }
        // The attendee database is written before the app starts, so serials 1 and 2 resolve to
        // names; deleting any leftover file first keeps CREATE TABLE from failing.
        File file = new File(Database.getDatabaseFolder(RuntimeEnvironment.getApplication()) + "demo_attendees.sqlite");
        file.getParentFile().mkdirs();
        file.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             Statement s = c.createStatement()) {
            // Both rows are active; serials 1 and 2 are the ones the /messages?serial= paths in
            // d_, e_ and f_ refer to.
            s.executeUpdate("CREATE TABLE attendee (serial INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, active INTEGER);"
                    + "INSERT INTO attendee VALUES (1, 'Ada', 'Lovelace', 1);"
                    + "INSERT INTO attendee VALUES (2, 'Grace', 'Hopper', 1);");
        }
        // Starts from the Loader as a launcher would; the first wait is the longest (30 s) because
        // it covers startup.
        mScreen.start(Loader.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        // Waits for the main activity with no dialog open, so the next tap lands on the main
        // screen.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> mScreen.activity() instanceof DualPanelActivity && mScreen.dialog() == null, 10000));
        assertTrue(mScreen.tap("My profile"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Log in"), 5000));
        assertTrue(mScreen.tap("Log in"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Sign in"), 5000));
        assertTrue(mScreen.type("username", user));
        assertTrue(mScreen.type("password", pass));
        assertTrue(mScreen.tap("Sign in"));
        // Login counts as done by the API's logged-in state plus no dialog left open, not by any
        // screen text.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> AttendeeApi.getInstance().isLoggedIn()
                && mScreen.dialog() == null, 10000));
    }

    @After
    public void closeApp() {
        // Runs after each test with this test's driver, before the next newInstall.
        LoginTest.closeActivities(mScreen);
    }

    @AfterClass
    public static void stopBackend() {
        // Guarded because the backend exists only once a test has reached newInstall.
        if (sBackend != null) {
            sBackend.stop();
        }
    }

    private boolean shows(String text) {
        // A substring match on the whole screen text, so 'Like (0)' also matches inside longer
        // text.
        return mScreen.screen().contains(text);
    }

    private static int count(String sql) {
        // Queries select a constant, so only the row count matters; the cursor is closed before
        // returning so that polling loops leave no cursors open.
        Cursor cursor = UserData.getInstance().getdb().rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private void postMenu() {
        // Fires the post action as if chosen from the options menu, then runs the looper 300 ms so
        // its outcome, an error or the return to the stream, is on screen.
        mScreen.activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_post));
        mScreen.run(300);
    }

    @Test
    public void a_postWithTagAndGalleryPictureIsUploaded() throws Exception {
        newInstall("ada", "analytical");
        assertTrue(mScreen.tap("Social stream"));
        // The backend starts with no posts, so the stream is empty.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("No posts yet."), 5000));
        assertTrue(mScreen.tap("Write a post"));
        assertTrue(mScreen.runUntil(() -> shows("Tag it with #"), 5000));

        // an empty post is refused
        postMenu();
        // Checked without a wait, since postMenu has already run the looper.
        assertTrue(mScreen.screen(), shows("Please enter a message."));

        // the gallery app hands back a picture
        File picture = File.createTempFile("gallery", ".png");
        // A 64x48 image, all black as a new TYPE_INT_RGB buffer is, is enough for a preview and an
        // upload.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = mScreen.activity();
        activity.findViewById(R.id.fab_add_photo).performClick();
        mScreen.run(200);
        assertTrue(mScreen.tap("Gallery"));
        mScreen.run(200);
        // The pick intent leaves the app; the driver hands it over, and the test answers it
        // through the activity's shadow with a file Uri, as a gallery app would.
        Intent pick = mScreen.nextOutsideIntent();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ImageView preview = (ImageView) activity.findViewById(R.id.iv_picture);
        // The preview is filled asynchronously, so it is polled.
        assertTrue(mScreen.runUntil(() -> preview.getDrawable() != null, 5000));
        // the camera app is handed a content Uri to write its shot to
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.fab_add_photo).performClick();
        mScreen.run(200);
        assertTrue(mScreen.tap("Camera"));
        mScreen.run(200);
        Intent shot = mScreen.nextOutsideIntent();
        // The camera's EXTRA_OUTPUT is required to be a content Uri; this intent is never
        // answered, so no camera result follows.
        assertEquals("content", ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        assertTrue(mScreen.type("et_message", POST));
        postMenu();
        // back on the stream, the post shows with its tag, then is sent with its uploaded picture
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows(POST) && shows("#harbour") && shows("Write a post"), 5000));
        // The post shows before it is sent; an empty unsynced list means the upload and the send
        // have finished.
        assertTrue(mScreen.runUntil(() -> SocialMessageStore.getInstance().getUnSyncedMessages().isEmpty(), 10000));
        List<SocialMessage> stream = SocialMessageStore.getInstance().getMessages();
        assertEquals(1, stream.size());
        // A URL under the backend's images path shows the picture was uploaded and its server URL
        // stored on the message.
        assertTrue(stream.get(0).getPicture().getUrl(), stream.get(0).getPicture().getUrl().startsWith("http://localhost:8080/v1/images/"));
        // The list's toString shows exactly one tag, stored without its '#'.
        assertEquals("[harbour]", stream.get(0).getHashTags().toString());
    }

    @Test
    public void b_otherAttendeeSeesThePostAndLikesAndCommentsIt() throws Exception {
        newInstall("grace", "cobol1959");
        assertTrue(mScreen.tap("Social stream"));
        // The author's full name comes from the attendee table written in newInstall; 'Like (0)'
        // means no likes yet.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows(POST) && shows("Ada Lovelace") && shows("Like (0)"), 10000));
        ImageView picture = (ImageView) mScreen.activity().findViewById(R.id.psn_picture);
        assertTrue(mScreen.runUntil(() -> picture.getDrawable() != null, 5000));
        // Delete is expected only for the author, so it must be absent here.
        assertFalse(shows("Delete"));

        assertTrue(mScreen.tap("Like (0)"));
        // Liking flips the button to Unlike and raises the count from 0 to 1.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Unlike (1)") && shows("Liked by Grace Hopper"), 5000));
        assertTrue(mScreen.tap("Comment"));
        assertTrue(mScreen.runUntil(() -> mScreen.dialog() != null, 5000));
        assertTrue(mScreen.type("Your comment", "Lovely light"));
        assertTrue(mScreen.tap("Send"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Grace Hopper: Lovely light"), 5000));
        // Both the comment and the like must leave the unsynced state, since c_ expects the author
        // to see them from the backend.
        assertTrue(mScreen.runUntil(() -> count("SELECT 1 FROM social_comment WHERE synced = 0") == 0
                && count("SELECT 1 FROM user_likes WHERE synced = 0") == 0, 10000));

        // the known tag is suggested while typing a post
        ReplaceInfoUtil.post(new Nav("/psn_post"));
        // Opens the post editor by posting a navigation path rather than by tapping, then waits
        // for its hint.
        assertTrue(mScreen.runUntil(() -> shows("Tag it with #"), 5000));
        assertTrue(mScreen.type("et_message", "Meet at the #ha"));
        // the last key typed
        ((EditText) mScreen.activity().findViewById(R.id.et_message)).append("r");
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("harbour"), 5000));
        // Tapping the suggestion completes the partial tag to the full one.
        assertTrue(mScreen.tap("harbour"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Meet at the #harbour"), 5000));
        // a space after the '#' ends the tag: its former text loses the tag's colour
        Editable text = ((EditText) mScreen.activity().findViewById(R.id.et_message)).getText();
        // In 'Meet at the #harbour' index 12 is '#' and 13 is 'h'; inserting at 13 puts the space
        // after '#', moves 'h' to 14, and the 14..15 range must hold no colour span.
        text.insert(13, " ");
        assertEquals(0, text.getSpans(14, 15, ForegroundColorSpan.class).length);
    }

    @Test
    public void c_authorSeesTheLikeAndCommentAndDeletesThePost() throws Exception {
        newInstall("ada", "analytical");
        assertTrue(mScreen.tap("Social stream"));
        // 'Like (1)' rather than 'Unlike': the author has not liked the post, and the like and
        // comment came from b_ through the backend.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Liked by Grace Hopper")
                && shows("Grace Hopper: Lovely light") && shows("Like (1)"), 10000));
        assertTrue(mScreen.tap("Delete"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("No posts yet."), 5000));
        // A deletion waits as a pending id; an empty list means it was sent, which d_ relies on.
        assertTrue(mScreen.runUntil(() -> SocialMessageStore.getInstance().getUserDeletedMessageIds().isEmpty(), 10000));
    }

    @Test
    public void d_deletedPostIsGoneForTheOtherAndADirectMessageIsSent() throws Exception {
        newInstall("grace", "cobol1959");
        assertTrue(mScreen.tap("Social stream"));
        // An empty stream has no change to wait for, so a fixed 1.5 s runs before checking that
        // the post did not come back.
        mScreen.run(1500);
        assertTrue(mScreen.screen(), shows("No posts yet."));

        // Opens the conversation with serial 1, the author of the deleted post, by path.
        ReplaceInfoUtil.post(new Nav("/messages?serial=1"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Ada Lovelace") && shows("No messages yet."), 5000));
        assertTrue(mScreen.tap("Send"));
        // An empty message is refused with the same text as an empty post.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Please enter a message."), 3000));
        assertTrue(mScreen.type("Write a message", "Coffee at ten?"));
        assertTrue(mScreen.tap("Send"));
        // 'Sent' must appear next to the message before the wait ends.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Coffee at ten?") && shows("Sent"), 10000));
    }

    @Test
    public void e_recipientReadsTheMessageAndRepliesFromTheWearable() throws Exception {
        newInstall("ada", "analytical");
        assertTrue(mScreen.tap("My messages"));
        // The conversation list shows the sender with one unread message, taken from the backend.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Grace Hopper") && shows("1 unread"), 10000));
        assertTrue(mScreen.tap("Grace Hopper"));
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Coffee at ten?"), 5000));
        // read here, and reported
        assertTrue(mScreen.runUntil(() -> count("SELECT 1 FROM DirectMessages WHERE read = 1 AND synchronised = 1") == 1, 10000));

        // a voice reply given to the notification (its link and the reply reach the Loader) is sent
        // when the conversation opens
        LoginTest.closeActivities(mScreen);
        // Rebuilds what a notification reply delivers: the navigation Uri to the conversation with
        // serial 2, and the voice text added as RemoteInput results under the same key.
        Intent reply = new Intent(Intent.ACTION_MAIN).putExtra(Constants.NAVIGATION, Uri.parse("/messages?serial=2"));
        Bundle results = new Bundle();
        results.putCharSequence("extra_voice_reply", "On my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_voice_reply").build()},
                reply, results);
        // Started from the Loader with that intent after every activity was closed, as a cold
        // start from the notification.
        mScreen.start(Loader.class, reply);
        assertTrue(mScreen.runUntil(() -> shows("Continue without"), 30000));
        assertTrue(mScreen.tap("Continue without"));
        // The voice reply must show as sent once the conversation opens after startup.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("On my way") && shows("Sent"), 10000));
        // the device turns: the reply is not sent again
        mScreen.recreate();
        mScreen.run(1000);
        // Exactly one row: recreating the activity, which keeps its intent with the reply, must
        // not send the reply a second time.
        assertEquals(1, count("SELECT 1 FROM DirectMessages WHERE message = 'On my way'"));
    }

    @Test
    public void f_senderSeesItReadAndTheReply() throws Exception {
        newInstall("grace", "cobol1959");
        ReplaceInfoUtil.post(new Nav("/messages?serial=1"));
        // 'Read' comes from e_ reporting the message read, and 'On my way' is the reply sent
        // there.
        assertTrue(mScreen.screen(), mScreen.runUntil(() -> shows("Coffee at ten?") && shows("Read") && shows("On my way"), 10000));
    }
}
