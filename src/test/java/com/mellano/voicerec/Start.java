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
                if (request.matches("wait \\d+")) {
                    driver.waitMinutes(Integer.parseInt(request.substring(5)));
                    print("> " + request, driver, shownBefore);
                    if (driver.ringing() != null) System.out.println("ringing: " + driver.ringing());
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.matches("job \\S+ \\S+:.*") || request.matches("ringer \\w+") || request.startsWith("console") || request.matches("event \\S+ every \\d+ minutes?:.*")) {
                    if (request.startsWith("event ")) driver.addRecurringEvent(request.split(" ")[1], Integer.parseInt(request.split(" ")[3]), request.substring(request.indexOf(':') + 1).trim());
                    else if (request.startsWith("job ")) driver.submitJob(request.split(" ")[1], request.substring(0, request.indexOf(':')).split(" ")[2], request.substring(request.indexOf(':') + 1).trim());
                    else if (request.startsWith("ringer ")) driver.ringer(request.substring(7).trim());
                    List<String> console = new ArrayList<>();
                    if (request.equals("console")) for (String row : driver.console()) console.add("console: " + row);
                    else if (request.startsWith("console tap ")) for (String line : driver.consoleTap(request.substring(12).trim()).trim().split("\n")) console.add("log:    " + line);
                    print("> " + request, driver, shownBefore);
                    for (String row : console) System.out.println(row);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.startsWith("swipe ")) {
                    if (request.startsWith("swipe right ")) driver.swipeRight(request.substring(12).trim());
                    else driver.swipe(request.substring(6).trim());
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.matches("call from \\S.*") || request.equals("call answered") || request.equals("call ended")) {
                    if (request.startsWith("call from ")) driver.callFrom(request.substring(10).trim());
                    else if (request.equals("call answered")) driver.callAnswered();
                    else driver.callEnded();
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.matches("sms from [^:]+:.*")) {
                    driver.smsFrom(request.substring(9, request.indexOf(':')).trim(), request.substring(request.indexOf(':') + 1).trim());
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.startsWith("tap ") || request.startsWith("type ") || request.startsWith("bookmark ") || request.startsWith("setting ") || request.matches("result \\d+ .*")) {
                    String rest = request.substring(request.indexOf(' ') + 1);
                    if (request.startsWith("tap ")) driver.tap(rest);
                    else if (request.startsWith("type ")) driver.type(rest);
                    else if (request.startsWith("setting ")) driver.setting(rest.substring(0, rest.indexOf('=')).trim(), rest.substring(rest.indexOf('=') + 1).trim());
                    else if (request.startsWith("bookmark ")) driver.bookmarkAndReturn(rest.substring(0, rest.indexOf('|')).trim(), rest.substring(rest.indexOf('|') + 1).trim());
                    else driver.activityResult(Integer.parseInt(rest.substring(0, rest.indexOf(' '))), new Intent().setData(android.net.Uri.parse(rest.substring(rest.indexOf(' ') + 1))));
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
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
            for (String text : driver.serviceSpoken()) System.out.println("spoke:  " + text);
            for (Intent intent : driver.intents()) System.out.println("intent: " + intent.toUri(0));
        }
    }
}
