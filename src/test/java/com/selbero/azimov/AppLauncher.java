package com.selbero.azimov;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.TempDirectory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app the way Android does, under Robolectric: the launcher activity (with the
 * launch.uri system property as the intent's data, like a deep link), then prints each screen and
 * reads commands from standard input: tap TEXT, hold TEXT, type FIELD TEXT, allow, deny (a
 * permission asked), open TEXT (a notification), back, menu, wait [MS], print, quit. As a device
 * does, it sets off the app's alarms when their time comes and shows its notifications. The app's data folder and the external storage stay in target/device between runs,
 * as a device keeps them; a run that finds them starts as after the device's restart.
 * Run by the README's launch command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLauncher {
    private static final File DEVICE = new File("target/device");
    /** The permissions the user granted, a line each, as the device keeps them */
    private static final File GRANTED = new File(DEVICE, "granted_permissions");
    /** The notifications printed, by key and content */
    private static final Set<String> sShown = new HashSet<>();

    /** The device's storage: the folders Robolectric makes for the app (data, external storage) lie in target/device. */
    private static class DeviceStorage extends TempDirectory {
        @Override
        public Path create(String name) {
            return createIfNotExists(name);
        }

        @Override
        public Path createIfNotExists(String name) {
            try {
                return Files.createDirectories(DEVICE.getAbsoluteFile().toPath().resolve(name));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("launch.uri");
        if (uri != null && !uri.isEmpty()) {
            intent.setData(Uri.parse(uri));
        }
        boolean restart = DEVICE.isDirectory();
        RuntimeEnvironment.setTempDirectory(new DeviceStorage());
        ScreenDriver screen = new ScreenDriver().leaveTermsToTheUser();
        if (restart) {
            if (GRANTED.isFile()) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Files.readAllLines(GRANTED.toPath()).toArray(new String[0]));
            }
            // the device has started a while before the user opens the app
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            screen.run(2000);
        }
        screen.start(Loader.class, intent);
        screen.runUntil(() -> screen.dialog() != null || !(screen.activity() instanceof Loader), 30000);
        screen.run(500);
        System.out.print(screen.screen());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "tap":
                    System.out.println(screen.tap(arg) ? "> tapped " + arg : "> nothing shows \"" + arg + "\"");
                    break;
                case "hold":
                    System.out.println(screen.longPress(arg) ? "> held " + arg : "> nothing to hold shows \"" + arg + "\"");
                    break;
                case "type":
                    System.out.println(type(screen, arg) ? "> typed" : "> no field " + arg);
                    break;
                case "back":
                    screen.back();
                    break;
                case "menu":
                    screen.menu();
                    break;
                case "allow":
                case "deny":
                    ShadowActivity.PermissionsRequest asked = screen.permissionsAsked();
                    if (!screen.answerPermissions(words[0].equals("allow"))) {
                        System.out.println("> no permission is asked");
                    } else if (words[0].equals("allow")) {
                        Files.write(GRANTED.toPath(), Arrays.asList(asked.requestedPermissions), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    break;
                case "open":
                    System.out.println(openNotification(arg) ? "> opened the notification " + arg : "> no notification shows \"" + arg + "\"");
                    break;
                case "wait":
                    for (long left = arg.isEmpty() ? 2000 : Long.parseLong(arg); left > 0; left -= 1000) {
                        screen.run(Math.min(left, 1000));
                        ringAlarms();
                    }
                    break;
                case "print":
                    break;
                case "quit":
                    QueuedWork.waitToFinish();
                    return;
                case "":
                    continue;
                default:
                    System.out.println("> commands: tap TEXT, hold TEXT, type FIELD TEXT, allow, deny, open TEXT, back, menu, wait [MS], print, quit");
                    continue;
            }
            screen.run(800);
            ringAlarms();
            System.out.print(screen.screen());
            printNewNotifications();
            for (Intent outside; (outside = screen.nextOutsideIntent()) != null; ) {
                // a permission request is the system's dialog, printed below
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(outside.getAction())) {
                    System.out.println("== outside the app: " + outside.getAction() + " " + (outside.getData() != null ? outside.getData() : ""));
                }
            }
            if (screen.permissionsAsked() != null) {
                System.out.println("== permission asked: " + String.join(", ", screen.permissionsAsked().requestedPermissions) + " (allow or deny)");
            }
        }
        QueuedWork.waitToFinish();
    }

    /** The device sets off the alarms whose time has come. */
    private static void ringAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Title and text of a notification, as its shade shows them */
    private static String shown(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Prints the notifications that came since the last command. */
    private static void printNewNotifications() {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            if (sShown.add(posted.getKey() + shown(posted.getNotification()))) {
                System.out.println("== notification: " + shown(posted.getNotification()));
            }
        }
    }

    /** Taps the notification whose title is the text: its intent goes out, and it goes if it cancels itself. */
    private static boolean openNotification(String title) throws PendingIntent.CanceledException {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (title.equalsIgnoreCase(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(posted.getTag(), posted.getId());
                }
                notification.contentIntent.send();
                return true;
            }
        }
        return false;
    }

    /** Types into the field that the words begin with (a hint may hold spaces); the rest is the text. */
    private static boolean type(ScreenDriver screen, String arg) {
        for (int space = arg.indexOf(' '); space > 0; space = arg.indexOf(' ', space + 1)) {
            if (screen.type(arg.substring(0, space), arg.substring(space + 1))) {
                return true;
            }
        }
        return screen.type(arg, "");
    }
}
