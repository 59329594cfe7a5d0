/*
 * Runs a scripted session with the app. main gathers requests from the arguments or from piped
 * standard input and passes them as one newline-joined system property. It then runs Session
 * through JUnitCore so AppRunner can build the sandbox. Session.run starts an AppDriver and tests
 * each request in order against a chain of exact words, prefixes and full-string patterns; the
 * first match wins, and anything unmatched is spoken to the app with say. After each request,
 * print shows only the screen rows that changed plus what the driver's other outputs report, and
 * the exit status tells whether the run passed.
 */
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

    /**
     * Arguments take priority. Standard input is read only when there are none and
     * System.console() is null, as when input is piped or redirected, so an interactive run with
     * no arguments starts the app, prints once and stops. Blank input lines are dropped and each
     * kept line is trimmed, while arguments are kept exactly as given.
     */
    public static void main(String[] args) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String arg : args) lines.add(arg);
        if (lines.isEmpty() && System.console() == null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) if (line.trim().length() > 0) lines.add(line.trim());
        }
        // Robolectric loads the session in its own class loader: the requests go by a property.
        System.setProperty("start.requests", String.join("\n", lines));
        // JUnitCore runs Session's single test under the runner named in its @RunWith. An
        // exception thrown inside the session becomes a failure in this Result rather than
        // escaping main.
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Failure traces go to standard error, and the status is 0 only when the test passed, so a
        // calling script can judge the whole session by its exit code.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, inside Robolectric's sandbox. */
    @RunWith(AppRunner.class)
    public static class Session {
        @Test
        public void run() {
            AppDriver driver = new AppDriver().start();
            // An empty list as the previous screen makes print show every row of the opening
            // screen.
            print("started", driver, new ArrayList<>());
            System.out.println("mail:   " + driver.mail.describe());
            // shownBefore holds the screen rows as they stood after the previous request. Every
            // branch refreshes it after printing, so the next print shows only what that request
            // changed.
            List<String> shownBefore = driver.screen();
            // The property is split back on newlines, so an argument that itself holds a newline
            // becomes several requests. The empty string left when there were no requests is
            // skipped by the next test.
            for (String request : System.getProperty("start.requests", "").split("\n")) {
                if (request.isEmpty()) continue;
                // These two listings are answered before placeholders are replaced; they print no
                // heading and leave shownBefore as it was.
                if (request.equals("mms centre")) {
                    for (com.mellano.standin.MmsCentre.Message m : driver.mmsCentre.received) System.out.println("mms:    " + m);
                    continue;
                }
                if (request.equals("exchange")) {
                    for (String row : driver.exchangeItems()) System.out.println("exchange: " + row);
                    continue;
                }
                // the user reads the Insteon hub's port off the hub (its stand-in's free port)
                request = request.replace("{hub port}", String.valueOf(driver.hub.port()));
                request = request.replace("{xmpp port}", String.valueOf(driver.xmpp.port()));
                // the mail server stand-in's free ports, as the user would read them off their provider's page
                request = request.replace("{smtp port}", String.valueOf(driver.mail.smtpPort())).replace("{imap port}", String.valueOf(driver.mail.imapPort())).replace("{pop3 port}", String.valueOf(driver.mail.pop3Port()));
                // "choose X" picks X only while the driver reports an open choice; otherwise the
                // same words fall through to later tests and, if none match, are spoken.
                if (request.startsWith("choose ") && driver.choiceOpen()) {
                    driver.choose(request.substring(7).trim());
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.matches("exchange mail from [^:\\s]+:.*")) {
                    String text = request.substring(request.indexOf(':') + 1).trim();
                    driver.exchangeMailFrom(request.substring(19, request.indexOf(':')).trim(), text.contains("|") ? text.substring(0, text.indexOf('|')).trim() : text, text.contains("|") ? text.substring(text.indexOf('|') + 1).trim() : "");
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                // This is the same split with the 10 characters of "mail from ". matches needs the
                // whole request to fit, so exchange mail requests never reach here.
                if (request.matches("mail from [^:\\s]+:.*")) {
                    String text = request.substring(request.indexOf(':') + 1).trim();
                    driver.mailFrom(request.substring(10, request.indexOf(':')).trim(), text.contains("|") ? text.substring(0, text.indexOf('|')).trim() : text, text.contains("|") ? text.substring(text.indexOf('|') + 1).trim() : "");
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                // The words before the colon are split on single spaces, so "chat from ann to bob:
                // hi" gives words[2] "ann" and words[4] "bob". The pattern's single spaces keep
                // those indexes right.
                if (request.matches("chat from \\S+ to \\S+:.*")) {
                    String[] words = request.substring(0, request.indexOf(':')).split(" ");
                    driver.chatFrom(words[2], words[4], request.substring(request.indexOf(':') + 1).trim());
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                // This pattern takes only digits after "wait ", so "wait 5 seconds" goes on to the
                // seconds branch further down. A ringing state is printed only when the driver
                // reports one.
                if (request.matches("wait \\d+")) {
                    driver.waitMinutes(Integer.parseInt(request.substring(5)));
                    print("> " + request, driver, shownBefore);
                    if (driver.ringing() != null) System.out.println("ringing: " + driver.ringing());
                    shownBefore = driver.screen();
                    continue;
                }
                // One branch serves four kinds of request. "event NAME every N minutes: text"
                // yields NAME at word 1 and N at word 3, "job A B: text" yields A and B, and
                // "ringer X" passes X. Any request beginning with "console" lands here, and does
                // nothing but print unless it is "console" or "console tap X".
                if (request.matches("job \\S+ \\S+:.*") || request.matches("ringer \\w+") || request.startsWith("console") || request.matches("event \\S+ every \\d+ minutes?:.*")) {
                    if (request.startsWith("event ")) driver.addRecurringEvent(request.split(" ")[1], Integer.parseInt(request.split(" ")[3]), request.substring(request.indexOf(':') + 1).trim());
                    else if (request.startsWith("job ")) driver.submitJob(request.split(" ")[1], request.substring(0, request.indexOf(':')).split(" ")[2], request.substring(request.indexOf(':') + 1).trim());
                    else if (request.startsWith("ringer ")) driver.ringer(request.substring(7).trim());
                    // Console rows are gathered before print but written after it, so they appear
                    // below the request's heading and screen lines. The 12 characters cut for a
                    // tap are "console tap ".
                    List<String> console = new ArrayList<>();
                    if (request.equals("console")) for (String row : driver.console()) console.add("console: " + row);
                    else if (request.startsWith("console tap ")) for (String line : driver.consoleTap(request.substring(12).trim()).trim().split("\n")) console.add("log:    " + line);
                    print("> " + request, driver, shownBefore);
                    for (String row : console) System.out.println(row);
                    shownBefore = driver.screen();
                    continue;
                }
                // "tweet from " is 11 characters, and the handle runs from there to the first
                // colon.
                if (request.matches("tweet from [^:\\s]+:.*") || request.equals("browser sign in") || request.equals("twitter login")) {
                    if (request.equals("browser sign in")) driver.browserSignIn();
                    else if (request.equals("twitter login")) driver.twitterLogin();
                    else driver.tweetFrom(request.substring(11, request.indexOf(':')).trim(), request.substring(request.indexOf(':') + 1).trim());
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.startsWith("swipe ")) {
                    // The longer prefix "swipe right " has to be tested first, since such a
                    // request also starts with "swipe ".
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
                // The two numbers split at a comma with any spaces around it, so "map tap 51.5 ,
                // -0.12" gives 51.5 and -0.12. The pattern lets through values such as "1.2.3",
                // which make parseDouble throw and end the session as a failed test.
                if (request.matches("map tap -?[0-9.]+ *, *-?[0-9.]+")) {
                    String[] point = request.substring(8).trim().split(" *, *");
                    driver.mapTap(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.matches("wait \\d+ seconds?")) {
                    // This branch passes seconds to pause, whereas "wait N" above passes minutes
                    // to waitMinutes.
                    driver.pause(Integer.parseInt(request.split(" ")[1]));
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.matches("location -?[0-9.]+ *, *-?[0-9.]+.*")) {
                    // Up to three parts are split on runs of spaces or commas after "location ",
                    // so "location 51.5, -0.12 Home base" gives 51.5, -0.12 and "Home base"; the
                    // limit of 3 keeps the label's own spaces. With no label, the third argument
                    // is null.
                    String[] point = request.substring(9).trim().split("[ ,]+", 3);
                    driver.location(Double.parseDouble(point[0]), Double.parseDouble(point[1]), point.length > 2 ? point[2] : null);
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.matches("sms from [^:]+:.*")) {
                    // "sms from " is 9 characters; the sender is everything up to the first colon
                    // and may contain spaces.
                    driver.smsFrom(request.substring(9, request.indexOf(':')).trim(), request.substring(request.indexOf(':') + 1).trim());
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.equals("shake") || request.equals("wave")) {
                    if (request.equals("shake")) driver.shake();
                    else driver.wave();
                    print("> " + request, driver, shownBefore);
                    // After a shake or wave, the listening state is printed so the request's
                    // effect on the recogniser shows.
                    System.out.println("listening: " + (driver.listening() ? "yes" : "no"));
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.equals("face down") || request.equals("face up")) {
                    // faceDown and faceUp return the ringer mode, which is printed after the
                    // request's output.
                    String ringer = request.equals("face down") ? driver.faceDown() : driver.faceUp();
                    print("> " + request, driver, shownBefore);
                    System.out.println("ringer: " + ringer);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.startsWith("nfc tag ") || request.startsWith("nfc touch ")) {
                    if (request.startsWith("nfc tag ")) driver.nfcTag(request.substring(8).trim());
                    else driver.nfcTouch(request.substring(10).trim());
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.matches("row button [^:]+:.+")) {
                    // "row button " is 11 characters. The row text runs up to the first colon and
                    // the button's name follows it, and the returned buttons are listed after
                    // print.
                    List<String> buttons = driver.rowButton(request.substring(11, request.indexOf(':')).trim(), request.substring(request.indexOf(':') + 1).trim());
                    print("> " + request, driver, shownBefore);
                    System.out.println("buttons: " + String.join(" | ", buttons));
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.startsWith("page ") || request.startsWith("button ")) {
                    // Only "page" returns buttons. A "button" request gets an empty list, so no
                    // buttons line is printed for it.
                    List<String> buttons = request.startsWith("page ") ? driver.page(request.substring(5).trim()) : new ArrayList<>();
                    if (request.startsWith("button ")) driver.button(request.substring(7).trim());
                    print("> " + request, driver, shownBefore);
                    if (!buttons.isEmpty()) System.out.println("buttons: " + String.join(" | ", buttons));
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.equals("widget") || request.equals("widget wake") || request.equals("screen on") || request.equals("screen off")) {
                    // "widget" and "screen on"/"screen off" (passing true or false) return widget
                    // lines, which are printed after the heading; "widget wake" instead prints the
                    // state its call returns.
                    List<String> widget = request.equals("widget") ? driver.widget() : request.startsWith("screen ") ? driver.screenOn(request.equals("screen on")) : new ArrayList<>();
                    String wake = request.equals("widget wake") ? driver.widgetWake() : null;
                    print("> " + request, driver, shownBefore);
                    for (String line : widget) System.out.println("widget: " + line);
                    if (wake != null) System.out.println("wake:   " + wake);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.matches("mms from [^:]+:.*") || request.matches("(viewer )?fling (left|right)")) {
                    // Fling requests have no colon, so indexOf gives -1 and text becomes the whole
                    // request, which is unused on that path. A "viewer " prefix flings in the
                    // image viewer rather than on the conversation, and "left" passes true.
                    String picture = null, text = request.substring(request.indexOf(':') + 1).trim();
                    if (request.startsWith("mms from ")) driver.mmsFrom(request.substring(9, request.indexOf(':')).trim(), text.contains("|") ? text.substring(0, text.indexOf('|')).trim() : text, text.contains("|") ? text.substring(text.indexOf('|') + 1).trim() : "");
                    else picture = driver.fling(request.endsWith("left"), request.startsWith("viewer "));
                    print("> " + request, driver, shownBefore);
                    if (picture != null) System.out.println("viewer: " + picture);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.equals("widget update") || request.equals("widget tap") || request.equals("home tap") || request.equals("home double tap")) {
                    // Only "widget update" returns lines; a home press passes 1 for a tap or 2 for
                    // a double tap, then reports listening.
                    List<String> widget = request.equals("widget update") ? driver.widgetUpdate() : new ArrayList<>();
                    if (request.equals("widget tap")) driver.widgetTap();
                    else if (request.startsWith("home ")) driver.homePress(request.equals("home tap") ? 1 : 2);
                    print("> " + request, driver, shownBefore);
                    for (String line : widget) System.out.println("widget: " + line);
                    if (request.startsWith("home ")) System.out.println("listening: " + (driver.listening() ? "yes" : "no"));
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.startsWith("tap ") || request.startsWith("type ") || request.startsWith("bookmark ") || request.startsWith("setting ") || request.matches("result \\d+( .*)?")) {
                    String rest = request.substring(request.indexOf(' ') + 1);
                    if (request.startsWith("tap ")) driver.tap(rest);
                    else if (request.startsWith("type ")) driver.type(rest);
                    else if (request.startsWith("setting ")) driver.setting(rest.substring(0, rest.indexOf('=')).trim(), rest.substring(rest.indexOf('=') + 1).trim());
                    else if (request.startsWith("bookmark ")) driver.bookmarkAndReturn(rest.substring(0, rest.indexOf('|')).trim(), rest.substring(rest.indexOf('|') + 1).trim());
                    else if (!rest.contains(" ")) driver.activityResult(Integer.parseInt(rest), null);
                    else driver.activityResult(Integer.parseInt(rest.substring(0, rest.indexOf(' '))), new Intent().setData(android.net.Uri.parse(rest.substring(rest.indexOf(' ') + 1))));
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.startsWith("pick app ") || request.startsWith("pick shortcut ")) {
                    // The cut is 9 characters for "pick app " or 14 for "pick shortcut ", and a
                    // shortcut's text then splits at its first '|'.
                    String rest = request.substring(request.startsWith("pick app ") ? 9 : 14).trim();
                    if (request.startsWith("pick app ")) driver.pick(rest, null);
                    else driver.pick(rest.substring(0, rest.indexOf('|')).trim(), rest.substring(rest.indexOf('|') + 1).trim());
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.equals("menu") || request.equals("add shortcut") || request.startsWith("shortcut tap ") || request.matches("seek bar \\d+%?")) {
                    List<String> menu = request.equals("menu") ? driver.menu() : null;
                    // Every non-digit is removed, so "seek bar 40%" and "seek bar 40" both pass
                    // 40. The returned music line is held until after print.
                    String music = request.startsWith("seek bar ") ? driver.seekBar(Integer.parseInt(request.replaceAll("\\D", ""))) : null;
                    if (request.equals("add shortcut")) driver.addShortcut();
                    else if (request.startsWith("shortcut tap ")) driver.shortcutTap(request.substring(13).trim());
                    print("> " + request, driver, shownBefore);
                    if (menu != null) System.out.println("menu:   " + String.join(" | ", menu));
                    if (music != null) System.out.println("music:  " + music);
                    shownBefore = driver.screen();
                    continue;
                }
                if (request.equals("facebook sign in") || request.equals("date changed")) {
                    if (request.equals("date changed")) driver.dateChanged();
                    else driver.facebookSignIn();
                    print("> " + request, driver, shownBefore);
                    shownBefore = driver.screen();
                    continue;
                }
                // Any request that no branch above claimed is handed to the app as spoken words.
                driver.say(request);
                print("> " + request, driver, shownBefore);
                shownBefore = driver.screen();
            }
            // stop runs only after every request went through. An exception before it ends the
            // test, and main then exits with status 1.
            driver.stop();
        }

        /**
         * Prints the heading, then the screen rows that follow the longest shared leading run with
         * shownBefore. With [A, B] before and [A, B, C] now, same is 2 and only C prints; when
         * rows were only removed, no screen line prints. The remaining lines report each of the
         * driver's outputs in a fixed order.
         */
        private static void print(String heading, AppDriver driver, List<String> shownBefore) {
            System.out.println("== " + heading);
            List<String> shown = driver.screen();
            int same = 0;
            while (same < shown.size() && same < shownBefore.size() && shown.get(same).equals(shownBefore.get(same))) same++;
            for (String row : shown.subList(same, shown.size())) System.out.println("screen: " + row);
            for (String text : driver.spoken()) System.out.println("spoke:  " + text);
            for (String text : driver.serviceSpoken()) System.out.println("spoke:  " + text);
            for (Intent intent : driver.intents()) System.out.println("intent: " + intent.toUri(0));
            String picture = driver.viewerOpened();
            if (picture != null) System.out.println("viewer: " + picture);
            String shortcut = driver.shortcutMade();
            if (shortcut != null) System.out.println("shortcut: " + shortcut);
            if (driver.twitter != null) for (String done : driver.twitter.news()) System.out.println("twitter: " + done);
            for (String row : driver.facebookActivity()) System.out.println("facebook: " + row);
            for (String sent : driver.hub.received()) System.out.println("hub:    " + sent);
            for (String sent : driver.xmpp.received()) System.out.println("xmpp:   " + sent);
            for (String post : driver.plus.received()) System.out.println("plus:   " + post);
            for (String sent : driver.mail.sent()) System.out.println("mailed: " + sent);
        }
    }
}
