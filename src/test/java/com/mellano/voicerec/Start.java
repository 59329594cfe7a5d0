package com.mellano.voicerec;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): runs full.MainActivity under Robolectric and hands it each argument,
 * or else each line of standard input, as a spoken request; after each one prints what the screen
 * shows, what the app spoke and the Intents it started or broadcast.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String arg : args) lines.add(arg);
        if (lines.isEmpty() && System.console() == null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) if (line.trim().length() > 0) lines.add(line.trim());
        }
        // Robolectric loads the session in its own class loader: the requests go by a property.
        System.setProperty("start.requests", String.join("\n", lines));
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() {
            AppDriver driver = new AppDriver().start();
            print("started", driver, new ArrayList<>());
            List<String> shownBefore = driver.screen();
            for (String request : System.getProperty("start.requests", "").split("\n")) {
                if (request.isEmpty()) continue;
                driver.say(request);
                print("> " + request, driver, shownBefore);
                shownBefore = driver.screen();
            }
            driver.stop();
        }

        private static void print(String heading, AppDriver driver, List<String> shownBefore) {
            System.out.println("== " + heading);
            List<String> shown = driver.screen();
            int same = 0;
            while (same < shown.size() && same < shownBefore.size() && shown.get(same).equals(shownBefore.get(same))) same++;
            for (String row : shown.subList(same, shown.size())) System.out.println("screen: " + row);
            for (String text : driver.spoken()) System.out.println("spoke:  " + text);
            for (Intent intent : driver.intents()) System.out.println("intent: " + intent.toUri(0));
        }
    }
}
