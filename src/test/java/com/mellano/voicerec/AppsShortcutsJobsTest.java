/*
 * Runs the app's voice jobs end to end through an AppDriver: start() launches the app with two
 * fake installed apps, answers a greeting that ends in a question, and drops what the greeting
 * produced. Each test then says phrases, taps or swipes rows, and feeds activity results, and
 * checks the spoken lines, screen rows or started intents. Before a step whose output it checks, a
 * test reads and discards spoken() or intents(), relying on each read holding only what came after
 * the last one. ActivityMain's static flags (skipSetup, kayakInstallPrompted) are set before
 * start() so the first-run setup and the Kayak prompt behave the same in every test.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the apps, bookmarks, Tasker, profiles, search, Kayak and tutorial modes, each run
 * as the start runs them: the app started as Android would, the user's words handed in as
 * recognized speech, the answer read from what it spoke, showed and started.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsShortcutsJobsTest {

    private AppDriver d;

    @Before
    public void skipFirstRunSetup() {
        // Static, so it must be set before start() builds the activity; @Before sets it again for
        // each test.
        ActivityMain.skipSetup = true;
    }

    @After
    public void stop() {
        // d is still null when a test failed before start() assigned it.
        if (d != null) d.stop();
    }

    private AppDriver start() {
        // Each entry is label|package, so the launch intents checked below name components such as
        // com.example.calculator/.MainActivity.
        d = new AppDriver().withApps("Calculator|com.example.calculator", "Notes|com.example.notes").start();
        // The greeting may ask how the user is; the user answers first.
        if (joined(d.spoken()).trim().endsWith("?")) d.say("fine thanks");
        d.spoken();
        d.intents();
        return d;
    }

    private static String joined(List<?> items) {
        StringBuilder out = new StringBuilder();
        // Intents are written with toUri(0), so assertions can search for text such as
        // "component=…" or "action=…"; every item ends in '\n', so an empty list joins to "".
        for (Object item : items) out.append(item instanceof Intent ? ((Intent) item).toUri(0) : item).append('\n');
        return out.toString();
    }

    @Test
    public void openAnInstalledAppByItsLabel() {
        start().say("open calculator");
        String intents = joined(d.intents());
        // The joined intents are the failure message, so a miss shows what was started instead.
        assertTrue(intents, intents.contains("component=com.example.calculator/.MainActivity"));
        assertTrue(joined(d.spoken()).contains("Calculator"));
    }

    @Test
    public void aCustomSpokenNameOpensTheApp() {
        start().say("register an app");
        // The app is picked from the list, then the spoken name is said and tapped to confirm it.
        d.tap("Notes");
        d.say("scratch pad");
        d.tap("scratch pad");
        assertTrue(joined(d.spoken()).contains("saved"));
        d.intents();
        d.say("open scratch pad");
        String intents = joined(d.intents());
        assertTrue(intents, intents.contains("component=com.example.notes/.MainActivity"));
    }

    @Test
    public void customAppNamesAreListedAndDeletedBySwipe() throws Exception {
        start().say("register an app");
        d.tap("Calculator");
        d.say("sums");
        d.tap("sums");
        d.say("list my applications");
        assertTrue(d.screen().contains("Sums"));
        d.swipe("Sums");
        // The one-second wait and settle() come before the screen is read, so the swipe's result
        // has shown up.
        Thread.sleep(1000);
        d.settle();
        // The swiped row stays listed, marked with "(deleted)", until the list is asked for again.
        assertTrue(joined(d.screen()), d.screen().contains("Sums (deleted)"));
        d.say("list my applications");
        assertTrue(joined(d.spoken()).contains("You have not registered any application names yet."));
    }

    // After one listed app name is deleted by swipe, tapping the next row of the same list starts that row's app.
    @Test
    public void aRowTappedAfterASwipeDeleteStartsItsOwnApp() throws Exception {
        start().say("register an app");
        d.tap("Calculator");
        d.say("sums");
        d.tap("sums");
        d.say("register an app");
        d.tap("Notes");
        d.say("scratch pad");
        d.tap("scratch pad");
        d.say("list my applications");
        d.swipe("Sums");
        Thread.sleep(1000);
        d.settle();
        d.intents();
        // With Sums gone, the Scratch Pad row must still start com.example.notes, not the app of
        // the row that was removed.
        d.tap("Scratch Pad");
        String intents = joined(d.intents());
        assertTrue(intents, intents.contains("com.example.notes"));
    }

    @Test
    public void rateEvaOpensItsStorePage() {
        start().say("rate eva");
        String intents = joined(d.intents());
        // The store page is searched by this app's own package name.
        assertTrue(intents, intents.contains("market://search?q=pname:com.mellano.voicerec"));
    }

    @Test
    public void aBookmarkNamedByVoiceOpensItsUrl() {
        start().say("register a bookmark");
        d.bookmarkAndReturn("Example News", "http://news.example.com/");
        d.say("my news");
        d.tap("my news");
        d.intents();
        d.say("open my news");
        List<Intent> intents = d.intents();
        // Only the first intent after the command is compared, by its data URI.
        assertEquals(joined(intents), Uri.parse("http://news.example.com/"), intents.get(0).getData());
        d.say("list my bookmarks");
        assertTrue(d.screen().contains("My News"));
        d.swipe("My News");
        d.say("list my bookmarks");
        assertTrue(joined(d.spoken()).contains("You have not registered any bookmarks yet."));
    }

    @Test
    public void latestNewsOpensTheNewsPage() {
        start().say("latest news");
        String intents = joined(d.intents());
        assertTrue(intents, intents.contains("news.google.com"));
    }

    @Test
    public void aSavedLauncherShortcutRunsByItsPhrase() throws Exception {
        start().say("register a shortcut");
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.example.com/home"));
        Intent picked = new Intent();
        picked.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Home map");
        picked.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        // The chooser is checked only after this wait and settle().
        Thread.sleep(4500);
        d.settle();
        String chooser = joined(d.intents());
        assertTrue(chooser + joined(d.screen()), chooser.contains("android.intent.action.CHOOSER"));
        // Result code 8888 carries the picked shortcut: its name in EXTRA_SHORTCUT_NAME and the
        // intent to run in EXTRA_SHORTCUT_INTENT.
        d.activityResult(8888, picked);
        d.say("show me home");
        d.tap("show me home");
        d.intents();
        d.say("show me home");
        String intents = joined(d.intents());
        assertTrue(intents + joined(d.screen()), intents.contains("http://maps.example.com/home"));
        // a second registration whose chooser is cancelled ends, and the saved shortcut still runs
        d.say("register a shortcut");
        Thread.sleep(4500);
        d.settle();
        d.spoken();
        // A null result stands for a cancelled chooser.
        d.activityResult(8888, null);
        assertTrue(joined(d.spoken()).contains("No shortcut was chosen."));
        d.intents();
        d.say("show me home");
        assertTrue(joined(d.intents()).contains("http://maps.example.com/home"));
    }

    @Test
    public void aHomeScreenShortcutMadeFromTheLauncherRunsItsCommand() {
        start().addShortcut();
        assertTrue(joined(d.spoken()).contains("Say the command you want the new home screen shortcut to run."));
        d.say("what time is it");
        d.tap("what time is it");
        d.say("time");
        d.tap("time");
        String made = d.shortcutMade();
        // The made shortcut reads label, " | ", the command in title case, then its intent URI
        // with action MAIN.
        assertTrue(made, made.startsWith("time | What Time Is It#Intent;action=android.intent.action.MAIN;"));
        d.spoken();
        d.shortcutTap("time");
        // The whole joined text must match, so exactly one line is spoken, for example "It's 03:07
        // PM".
        assertTrue(joined(d.spoken()).matches("(?s)(It's|The time is) \\d\\d:\\d\\d [AP]M\n"));
        // another app starting the screen with a command as the data runs nothing
        d.activity.onNewIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("what time is it")));
        d.settle();
        assertEquals("", joined(d.spoken()));
    }

    @Test
    public void aTaskerTaskRunsWithItsSpokenParameter() {
        start().say("register a tasker command");
        assertTrue(joined(d.intents()).contains("net.dinglisch.android.tasker.ACTION_TASK_SELECT"));
        // Result code 33000 returns the picked task, whose name "Lights" is in the data URI.
        d.activityResult(33000, new Intent().setData(Uri.parse("Lights")));
        // The typed word "parameter" then stands in the phrase for the value said later.
        d.type("parameter");
        d.say("lights on at parameter percent");
        d.tap("lights on at parameter percent");
        d.intents();
        // Saying 50 where "parameter" stood must put "50" into par1 of the Tasker intent.
        d.say("lights on at 50 percent");
        Intent task = null;
        // The last ACTION_TASK intent is kept; if none was sent, task stays null and the next line
        // fails.
        for (Intent i : d.intents()) if ("net.dinglisch.android.tasker.ACTION_TASK".equals(i.getAction())) task = i;
        assertEquals("Lights", task.getStringExtra("task_name"));
        assertEquals("50", task.getStringExtra("par1"));
        d.say("list my tasker commands");
        // Rows read task name, parameter word, then phrase, separated by " : ".
        assertTrue(d.screen().contains("Lights : parameter : lights on at parameter percent"));
        d.intents();
        d.tap("Lights : parameter");
        // Tapping a row reopens the Tasker task picker.
        assertTrue(joined(d.intents()).contains("net.dinglisch.android.tasker.ACTION_TASK_SELECT"));
    }

    @Test
    public void aSwipedTaskerPhraseIsDeleted() {
        // The phrase is written to the database before the app starts, with an empty parameter.
        new TaskerDatabase(org.robolectric.RuntimeEnvironment.getApplication()).insertTask("Lights", "", "lights on");
        start().say("list my tasker commands");
        d.swipe("Lights");
        assertTrue(joined(d.spoken()).contains("The Tasker phrase lights on was deleted."));
        d.say("list my tasker commands");
        assertTrue(joined(d.spoken()).contains("You have not registered any Tasker phrases yet."));
    }

    @Test
    public void aCommandAddedToAProfileRunsWhenItStartsAndTheProfileIsDeletedByVoice() throws Exception {
        new ProfileDatabase(org.robolectric.RuntimeEnvironment.getApplication()).insertProfile("Gym", "", "");
        // Profile commands are only used with UseProfiles set to Yes.
        start().setting("UseProfiles", "Yes");
        d.say("start gym profile");
        d.say("show the profile commands");
        d.tap("Add a new command");
        d.say("what time is it");
        d.tap("what time is it");
        assertTrue(joined(d.spoken()).contains("OK, I've added the command to the profile."));
        // Switching away and back to Gym makes its added command run again when it starts.
        d.say("start work profile");
        d.spoken();
        d.say("start gym profile");
        // The screen, not speech, is checked for the time shown by the profile's command.
        assertTrue(joined(d.screen()), joined(d.screen()).matches("(?s).*\\d\\d:\\d\\d [AP]M.*"));
        d.say("list my profiles");
        Thread.sleep(1500);
        d.settle();
        d.say("delete item 9");
        assertTrue(joined(d.spoken()).contains("The Gym profile has been deleted."));
    }

    @Test
    public void startingAProfileSwitchesAndAnnouncesIt() {
        start().setting("ProfileAnnouncements", "On");
        d.say("start work profile");
        assertTrue(joined(d.spoken()).contains("Starting the Work profile."));
        assertEquals("Work", d.activity.db.getCurrentProfileName());
    }

    @Test
    public void theMenuKeysProfileListSwitchesToATappedProfile() {
        // The menu must hold exactly these three entries, in this order.
        assertEquals(List.of("Profiles", "Twitter login", "Job console"), start().menu());
        d.button("Profiles");
        assertTrue(joined(d.screen()), d.screen().containsAll(List.of("Default (Active)", "Home", "Work")));
        d.tap("Work");
        assertTrue(joined(d.spoken()).contains("Starting the Work profile."));
        assertEquals("Work", d.activity.db.getCurrentProfileName());
    }

    @Test
    public void aNewProfileIsRegisteredAndListed() throws Exception {
        start().setting("UseProfiles", "Yes");
        d.say("register a profile");
        d.say("gym");
        d.tap("gym");
        assertTrue(joined(d.spoken()).contains("OK, I've created the profile."));
        d.say("list my profiles");
        Thread.sleep(1500);
        d.settle();
        assertTrue(joined(d.screen()), d.screen().contains("Work"));
        // Either case is accepted for the saved profile name.
        assertTrue(joined(d.screen()), d.screen().contains("Gym") || d.screen().contains("gym"));
    }

    @Test
    public void theTimeInACityIsTheTimeOfItsZone() {
        java.text.SimpleDateFormat tokyo = new java.text.SimpleDateFormat("hh:mm aa", java.util.Locale.US);
        tokyo.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        start();
        // The time is formatted before and after the command, so a minute that turns over during
        // it still matches.
        String before = tokyo.format(new java.util.Date());
        d.say("what time is it in Tokyo");
        String after = tokyo.format(new java.util.Date());
        String spoken = joined(d.spoken());
        assertTrue(spoken, spoken.contains(before + " in Tokyo") || spoken.contains(after + " in Tokyo"));
    }

    @Test
    public void searchTheWebOpensTheSearch() {
        // The greeting's "how are you" leaves its reply grammar on, which takes any phrase on the
        // wildcard pass until a mode resets the grammars: the user does something else first.
        start().say("list my bookmarks");
        d.say("search the web for weather in Paris");
        String intents = joined(d.intents());
        // The query appears with its spaces unencoded in the started URL.
        assertTrue(intents + joined(d.screen()), intents.contains("http://www.google.com/m/search?&q=weather in Paris"));
    }

    @Test
    public void aHotelSearchGoesToKayakAfterTheInstallPrompt() {
        // Reset so the first hotel search shows the install prompt; the second one then sends the
        // Kayak intent.
        ActivityMain.kayakInstallPrompted = false;
        start().say("find hotels in Boston tomorrow");
        assertTrue(joined(d.spoken()).contains("Kayak app"));
        d.say("find hotels in Boston tomorrow");
        Intent search = null;
        for (Intent i : d.intents()) if ("android.intent.action.KAYAK.HOTELSEARCH.VLINGO".equals(i.getAction())) search = i;
        // The location is compared in lower case, so its casing does not matter.
        assertEquals("boston", search.getStringExtra("location").toLowerCase());
        assertEquals("EVA", search.getStringExtra("source"));
    }

    @Test
    public void theTutorialShowsItsFirstStepAndAdvances() {
        start().say("start the tutorial");
        assertTrue(d.screen().contains("Continue with the tutorial"));
        d.tap("Continue with the tutorial");
        assertTrue(joined(d.spoken()).contains("First, let's check that I can see your contacts."));
        d.say("pause the tutorial");
        d.say("resume the tutorial");
        assertTrue(joined(d.spoken()).contains("Welcome back to the tutorial"));
    }

    @Test
    public void aTaskerPickerClosedWithoutAChoiceChangesNothing() {
        start().say("register a tasker command");
        // A null result stands for a picker closed with no task chosen.
        d.activityResult(33000, null);
        assertTrue(joined(d.spoken()).contains("No Tasker task was picked, so nothing was changed."));
        d.say("list my tasker commands");
        assertTrue(joined(d.spoken()).contains("You have not registered any Tasker phrases yet."));
    }

    @Test
    public void withoutTasksOrProfilesTheListsSaySo() {
        start().say("list my tasker commands");
        d.say("list my profiles");
        String spoken = joined(d.spoken());
        assertTrue(spoken, spoken.contains("You have not registered any Tasker phrases yet."));
        // This test sets no UseProfiles setting, and the profiles list is expected to report that
        // profiles are off.
        assertTrue(spoken, spoken.contains("Profiles are turned off."));
    }
}
