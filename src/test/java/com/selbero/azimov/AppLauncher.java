package com.selbero.azimov;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the app the way Android does, under Robolectric: the launcher activity (with the
 * launch.uri system property as the intent's data, like a deep link), then prints each screen and
 * reads commands from standard input: tap TEXT, type FIELD TEXT, back, menu, wait [MS], print, quit.
 * Run by the README's launch command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("launch.uri");
        if (uri != null && !uri.isEmpty()) {
            intent.setData(Uri.parse(uri));
        }
        ScreenDriver screen = new ScreenDriver().leaveTermsToTheUser().start(Loader.class, intent);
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
                case "type":
                    String[] field = arg.split(" ", 2);
                    System.out.println(screen.type(field[0], field.length > 1 ? field[1] : "") ? "> typed" : "> no field " + field[0]);
                    break;
                case "back":
                    screen.back();
                    break;
                case "menu":
                    screen.menu();
                    break;
                case "wait":
                    screen.run(arg.isEmpty() ? 2000 : Long.parseLong(arg));
                    break;
                case "print":
                    break;
                case "quit":
                    return;
                case "":
                    continue;
                default:
                    System.out.println("> commands: tap TEXT, type FIELD TEXT, back, menu, wait [MS], print, quit");
                    continue;
            }
            screen.run(800);
            System.out.print(screen.screen());
        }
    }
}
