/*
 * Runs first-run name setup and the early jobs (math, time and date, word replacement, say again,
 * unmatched input, tips and help) as a brand-new user would. newProcess resets static fields on
 * ActivityMain, BackgroundService and BulletProofDatabase before each test and again mid-test to
 * stand for a restart, because statics outlive a test within one JVM. started() waits for the
 * greeting that a worker thread speaks, afterSetup() adds the name step, and last() picks the
 * final utterance that most assertions compare.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first modes' jobs, tried as a new user would: setup, math, time and date, say again, tips. */
@RunWith(RobolectricTestRunner.class)
public class FirstModesJobsTest {

    /** Each start is a new process: the statics a setup leaves behind start over. */
    @Before
    public void newProcess() {
        // False so each start runs name setup, as a new user would see it.
        ActivityMain.skipSetup = false;
        ActivityMain.welcomeShown = false;
        ActivityMain.welcomeSpoken = false;
        ActivityMain.serviceConnected = false;
        BackgroundService.voiceReady = false;
        // Name statics are reset too, so a name set in one test cannot leak into the next
        // greeting.
        BulletProofDatabase.userName = null;
        BulletProofDatabase.firstName = "friend";
    }

    /** Starts the app and waits for its greeting, which a worker thread speaks. */
    private static AppDriver started() {
        AppDriver d = new AppDriver().start();
        // The greeting comes from a worker thread, so this waits on wall-clock time, up to 20
        // seconds, until something is logged.
        long end = System.currentTimeMillis() + 20000;
        while (d.activity.spokenLog.isEmpty() && System.currentTimeMillis() < end) d.settle();
        return d;
    }

    /** A first run, with the name step done ("John", no last name). */
    private static AppDriver afterSetup() {
        AppDriver d = started();
        d.say("my name is John");
        // Skips the last-name question, then drains the setup speech so tests start from empty.
        d.say("skip");
        d.spoken();
        return d;
    }

    private static String last(List<String> spoken) {
        // Fails with a clear message instead of an index error when nothing was spoken.
        assertTrue("nothing was spoken", spoken.size() > 0);
        return spoken.get(spoken.size() - 1);
    }

    @Test
    public void firstRunAsksTheNameAndTheNextGreetingUsesIt() {
        AppDriver d = started();
        assertTrue(d.spoken().toString().contains("what is your first name?"));
        d.say("my name is John");
        assertEquals("Thanks John. And what is your last name? Say skip to leave it out.", last(d.spoken()));
        d.say("my last name is Smith");
        assertTrue(last(d.spoken()).startsWith("Nice to meet you, John."));
        // Stopping, resetting the statics and starting again stands for a restart; the name
        // survives in the database, so the new greeting includes it.
        d.stop();
        newProcess();
        AppDriver next = started();
        String greeting = last(next.spoken());
        assertTrue(greeting, greeting.contains("John"));
    }

    @Test
    public void mathAnswersEachSum() {
        AppDriver d = afterSetup();
        d.say("what is 12 times 7");
        assertEquals("84", last(d.spoken()));
        // The screen shows the question with "times" rewritten as "*".
        assertTrue(d.screen().contains("what is 12 * 7"));
        d.say("what is 100 divided by 8");
        // 100 / 8 = 12.5, spoken with two decimals as "12.50".
        assertEquals("12.50", last(d.spoken()));
    }

    @Test
    public void timeAndDateAnswerTheClock() {
        AppDriver d = afterSetup();
        // The clock is read before and after the question so a minute rollover in between still
        // passes; either reply phrasing is normalised to "It's".
        String before = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date());
        d.say("what time is it");
        String after = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date());
        String time = last(d.spoken()).replace("The time is ", "It's ");
        assertTrue(time, time.equals("It's " + before) || time.equals("It's " + after));
        d.say("what is the date");
        String date = last(d.spoken()).replace("Today is ", "It's ");
        // Full weekday and month names, a two-digit day and the year, in US English.
        assertEquals("It's " + new SimpleDateFormat("EEEE MMMM dd yyyy", Locale.US).format(new Date()), date);
    }

    @Test
    public void aWordReplacementIsConfirmedAppliedListedAndStopped() {
        AppDriver d = afterSetup();
        d.say("replace dozen with 12");
        assertEquals("From now on when I hear dozen I will write 12.", last(d.spoken()));
        // The replacement applies before math parsing: "dozen" becomes 12, and 12 × 7 = 84.
        d.say("what is dozen times 7");
        assertEquals("84", last(d.spoken()));
        d.say("list my replacements");
        assertEquals("These are your replaced words: dozen as 12.", last(d.spoken()));
        d.say("stop replacing dozen");
        assertEquals("I will no longer replace dozen.", last(d.spoken()));
    }

    @Test
    public void sayThatAgainRepeatsTheLastAnswer() {
        AppDriver d = afterSetup();
        d.say("what is 12 times 7");
        // Drains the first "84" so the next last() can only be the repeat.
        d.spoken();
        d.say("say that again");
        assertEquals("84", last(d.spoken()));
    }

    @Test
    public void unmatchedWordsGetTheTryAgainAnswer() {
        AppDriver d = afterSetup();
        d.say("blorf zanzibar");
        assertEquals("Sorry, I did not understand \"blorf zanzibar\". Try saying again.", last(d.spoken()));
    }

    @Test
    public void askingForATipReadsOne() throws Exception {
        AppDriver d = afterSetup();
        d.say("give me a tip");
        String tip = last(d.spoken());
        // length > 20 guards the substring; the tip's first 20 characters must appear in the
        // assets' tip text.
        assertTrue(tip, tip.length() > 20 && tipLines(d).contains(tip.substring(0, 20)));
    }

    /** The text of the tips TipIndex names, as the assets hold it. */
    private static String tipLines(AppDriver d) throws Exception {
        StringBuilder all = new StringBuilder();
        // TipIndex names one tip per line; blank lines are skipped, and each named tip's file is
        // read and joined with newlines.
        for (String id : read(d, "Tips/TipIndex.resp").split("\n")) {
            if (id.trim().length() > 0) all.append(read(d, "Tips/" + id.trim() + ".resp")).append('\n');
        }
        return all.toString();
    }

    private static String read(AppDriver d, String asset) throws Exception {
        try (InputStream in = d.app.getAssets().open(asset)) {
            // Reads the whole asset as UTF-8; try-with-resources closes the stream even when
            // reading fails.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    // The rules the jobs rest on

    @Test
    public void helpShowsTheTipGroupsAndTheQuickStartItsTopics() {
        AppDriver d = afterSetup();
        d.say("help");
        assertTrue(last(d.spoken()).startsWith("Here are the help topics."));
        assertTrue(d.screen().contains("QUICK START MENU"));
        d.say("show the quick start");
        assertTrue(last(d.spoken()).startsWith("Here is the quick start menu."));
        assertTrue(d.screen().contains("Math"));
    }

    @Test
    public void setupTakesTheNameAfterItsLeadInAndSkipsTheLastName() {
        AppDriver d = started();
        d.say("call me Anna");
        assertTrue(last(d.spoken()).startsWith("Thanks Anna."));
        d.say("skip");
        assertTrue(last(d.spoken()).startsWith("Nice to meet you, Anna."));
        // Skipping stores "Unknown" as the last name.
        assertEquals("Unknown", d.activity.db.lastName);
        d.say("goodbye");
        String bye = last(d.spoken());
        // Any of three farewells is accepted, and only two of them use the name.
        assertTrue(bye, bye.equals("Goodbye Anna.") || bye.equals("See you later Anna.") || bye.equals("Talk to you soon."));
    }

    @Test
    public void aNameSaidAloneIsPickedFromTheList() {
        AppDriver d = started();
        // A bare name brings up a list to pick from; after the tap, the very next reply is already
        // the welcome, and the app then answers sums normally.
        d.say("John");
        assertEquals("Which of these is your first name?", last(d.spoken()));
        d.tap("John");
        assertTrue(last(d.spoken()).startsWith("Nice to meet you, John."));
        d.say("what is 2 plus 3");
        assertEquals("5", last(d.spoken()));
    }
}
