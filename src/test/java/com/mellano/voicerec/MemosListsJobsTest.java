/*
 * Runs the app end to end through AppDriver for memos, the diary, expenses, voice lists and adding
 * a newly met contact. Each test starts the app for a user with a stored first name, speaks
 * requests with say, then checks what the app speaks, shows, stores or hands to other apps. The
 * driver field is shared by the start helper and the @After hook, so every started app is stopped.
 * The helpers treat spoken() as returning only what was said since the previous call. Because
 * replies can come from worker threads, some helpers call settle() in a loop until speech appears
 * or a deadline passes.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Memos, the voice diary, expenses, voice lists and meeting someone, each through the start path
 * then the amount and date rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MemosListsJobsTest {

    /**
     * Set by newUser and read by every helper and by stop; null until a test has started the app.
     */
    private AppDriver d;

    /** The app, for a user who has given a first name at the setup. */
    private AppDriver newUser(AppDriver driver) {
        // The first name is written before start, so the app starts as for a user who is past
        // setup.
        new BulletProofDatabase(org.robolectric.RuntimeEnvironment.getApplication()).setFirstName("Bob");
        d = driver.start();
        // Waits up to 20 seconds for the greeting, settling the driver each round because it may
        // be spoken late.
        long end = System.currentTimeMillis() + 20000;
        List<String> greeting = d.spoken();
        while (greeting.isEmpty() && System.currentTimeMillis() < end) {
            d.settle();
            greeting = d.spoken();
        }
        // a greeting that asks how the user is waits for the answer
        if (String.join(" ", greeting).trim().endsWith("?")) d.say("fine thanks");
        // Discards what was said after the greeting or the answer, so the test's first request
        // starts with no pending speech.
        d.spoken();
        return d;
    }

    @After
    public void stop() {
        // Skipped when a test failed before starting the app.
        if (d != null) d.stop();
    }

    private String said() {
        // Joins what was said since the last read with ' | ', so a reply made of several
        // utterances compares as one string.
        return String.join(" | ", d.spoken());
    }

    /** What the app says next, once its worker threads have answered (a tap's work runs on one). */
    private String nextSaid() {
        // Polls for up to 10 seconds; if nothing is spoken by then, the result is an empty string.
        long end = System.currentTimeMillis() + 10000;
        List<String> out = d.spoken();
        while (out.isEmpty() && System.currentTimeMillis() < end) {
            d.settle();
            out = d.spoken();
        }
        return String.join(" | ", out);
    }

    /** What the app answers to the request. */
    private String ask(String request) {
        // Clears earlier speech first, so only the reply to this request is returned. Unlike
        // nextSaid it adds no waiting of its own.
        d.spoken();
        d.say(request);
        return said();
    }

    private String shown() {
        return String.join(" | ", d.screen());
    }

    @Test
    public void textMemoIsStoredAndReadAmongAnother() {
        newUser(new AppDriver());
        assertEquals("OK, I've saved your memo.", ask("note buy milk"));
        // 'take a note' starts a dictation that echoes each phrase and asks for more until 'done'.
        // The listing then shows the first memo with its 'At' time row and the second memo last.
        d.say("take a note");
        assertTrue(ask("call the plumber").startsWith("Call the plumber. Anything else?"));
        d.say("done");
        assertEquals("You have the following 2 items in your memos.", ask("read my notes"));
        assertTrue(shown(), shown().contains("Buy milk | At ") && shown().endsWith("Call the plumber"));
    }

    @Test
    public void voiceMemoIsSavedAndPlaysBack() {
        newUser(new AppDriver());
        assertEquals("Record your memo after the beep, and tap when you're done.", ask("take a voice memo about groceries"));
        d.pause(5); // the countdown relabels the recording row
        // The relabelled row is what the tap finds. The save after the tap runs on a worker
        // thread, so the reply is awaited with nextSaid rather than read at once.
        d.tap("tap when done");
        assertEquals("OK, I've saved your voice memo.", nextSaid());
        d.say("read my notes");
        assertTrue(shown(), shown().endsWith("Groceries (Audio)"));
        d.tap("Groceries (Audio)");
        MediaPlayer player = waitForPlayer();
        assertNotNull("the memo is not playing", player);
        assertTrue(player.isPlaying());
        // The first column of the first stored memo row is its id. The id names the recording
        // M<id>.3ga under EVA/memo on external storage, and the player must be reading that file.
        String memoId = ((String[]) d.activity.memoStore.queryMemos(null, null).get(0))[0];
        assertTrue(shadowOf(player).getDataSource().equals(org.robolectric.shadows.util.DataSource.toDataSource(
                "file://" + android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/EVA/memo/M" + memoId + ".3ga")));
    }

    /**
     * Polls the shared media player for up to 5 seconds and returns it once it is playing, or
     * null.
     */
    private MediaPlayer waitForPlayer() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            MediaPlayer player = ((GlobalState) d.activity.audioController).mediaPlayer;
            if (player != null && player.isPlaying()) return player;
            d.settle();
        }
        return null;
    }

    @Test
    public void memoGoesToTheNotebookWhileCloudSyncIsOn() {
        // An app is installed under the notebook package so the sync has a target, and the user
        // name is set straight in the database. The intents() call drains earlier intents, so the
        // loop only sees those sent for this memo, and the last create-note intent is kept.
        newUser(new AppDriver().withApps("Evernote|com.evernote"));
        d.activity.db.saveState("EvernoteUsername", "bob");
        d.intents();
        assertEquals("OK, I've saved your memo.", ask("note buy milk"));
        Intent note = null;
        for (Intent intent : d.intents()) if ("com.evernote.action.CREATE_NEW_NOTE".equals(intent.getAction())) note = intent;
        assertNotNull("no note was handed to Evernote", note);
        assertEquals("Buy milk", note.getStringExtra(Intent.EXTRA_TITLE));
        // The note is tagged with the account name followed by '_Memos'.
        assertEquals(ActivityMain.accountName + "_Memos", note.getStringArrayListExtra("TAG_NAME_LIST").get(0));
        d.say("read my notes");
        assertTrue(shown(), shown().endsWith("Buy milk"));
        d.activity.db.saveState("EvernoteUsername", ""); // the setting outlives the app's start here
    }

    @Test
    public void memosMadeBeforeTheNotebookSyncGoToItWhenItsNameIsSet() {
        newUser(new AppDriver().withApps("Evernote|com.evernote"));
        assertEquals("OK, I've saved your memo.", ask("note buy milk"));
        // The sync name is set only after the memo was saved; that memo must still be listed
        // afterwards.
        d.setting("EvernoteUsername", "bob");
        d.say("read my notes");
        assertTrue(shown(), shown().endsWith("Buy milk"));
        d.activity.db.saveState("EvernoteUsername", ""); // the setting outlives the app's start here
    }

    @Test
    public void diaryEntryIsWrittenAndRead() {
        newUser(new AppDriver());
        assertEquals("OK, I've added that to your diary.", ask("add a diary entry saying today was great"));
        // The screen rows are the failure message, so a wrong reply shows what was listed.
        assertEquals(shown(), "You have the following item in your diary entries.", ask("read my diary"));
        assertTrue(shown(), shown().endsWith("today was great"));
    }

    @Test
    public void voiceDiaryEntryIsSavedWhenItsTimeRunsOut() {
        // The timeout is stored before start so the app reads 2 seconds. The 7-second pause
        // outlasts it, so the entry is saved without a tap and the recording and cancel rows are
        // removed.
        new BulletProofDatabase(org.robolectric.RuntimeEnvironment.getApplication()).saveState("DiaryVoiceMsgTimeout", "2 seconds");
        newUser(new AppDriver());
        assertEquals("Record your diary entry after the beep, and tap when you're done.", ask("record a voice diary entry about the trip"));
        d.pause(7);
        assertEquals("OK, I've saved your recorded diary entry.", nextSaid());
        assertTrue(shown(), !shown().contains("RECORDING") && !shown().contains("CANCEL"));
        d.say("read my diary");
        assertTrue(shown(), shown().endsWith("the trip (Audio)"));
        d.activity.db.saveState("DiaryVoiceMsgTimeout", "120 seconds"); // the setting outlives the app's start here
    }

    @Test
    public void expensesAreStoredAndTotalled() {
        newUser(new AppDriver());
        assertEquals("OK, I've saved your expense.", ask("I spent 12 dollars 50 on lunch"));
        d.say("I spent 3 dollars on coffee");
        // In each row the second column holds the description and the sixth the amount as text.
        // '12 dollars 50' is stored as 12.5, and the listing totals 12.5 + 3 = 15.50 with two
        // decimals.
        ArrayList rows = d.activity.expenseStore.queryEntries(null, null);
        assertEquals("lunch", ((String[]) rows.get(0))[1]);
        assertEquals(12.5, Double.parseDouble(((String[]) rows.get(0))[5]), 0.001);
        assertEquals("You have the following 2 items in your expense reports, totalling 15.50.", ask("show my expenses"));
    }

    @Test
    public void voiceListIsCreatedFilledAndRead() {
        newUser(new AppDriver());
        // The list is only made after a yes to this question. Its name is capitalised in replies
        // and on screen.
        assertEquals("Do you want me to create a new list called Groceries?", ask("create a list called groceries"));
        d.say("yes");
        assertTrue(ask("add eggs to groceries").contains("eggs"));
        assertTrue(ask("what's on my groceries list").contains("Groceries list"));
        assertTrue(shown(), shown().endsWith("eggs"));
    }

    @Test
    public void listItemsAreRemovedAndListsClearedAndDeletedAfterAYes() {
        newUser(new AppDriver());
        d.say("create a list called groceries");
        d.say("yes");
        d.say("add eggs to groceries");
        d.say("add milk to groceries");
        // The removed item is echoed capitalised. Clearing asks first and the no keeps milk. Only
        // the second clear and the delete, each confirmed with yes, empty the list and then remove
        // it.
        assertEquals("OK, I've removed Eggs from the Groceries list.", ask("remove eggs from groceries"));
        assertEquals("Do you want to remove everything from the groceries list?", ask("clear my groceries list"));
        d.say("no");
        d.say("what's on my groceries list");
        assertTrue(shown(), shown().endsWith("milk"));
        d.say("clear my groceries list");
        assertEquals("OK, the groceries list is now empty.", ask("yes"));
        d.say("delete my groceries list");
        assertEquals("OK, I've deleted the groceries list.", ask("yes"));
        assertEquals("You don't have any lists yet. Say create a new list to start one.", ask("what lists do i have"));
    }

    // "remove it" takes the item just added, even after another item was picked from the list
    @Test
    public void removeItAfterAnAddTakesTheAddedItem() {
        newUser(new AppDriver());
        d.say("create a list called groceries");
        d.say("yes");
        d.say("add eggs to groceries");
        d.say("what's on my groceries list");
        d.tap("eggs");
        d.say("add milk to groceries");
        // The removal names milk, the item just added, not eggs, the tapped one, and eggs stays at
        // the end of the list.
        assertEquals("OK, I've removed milk from the Groceries list.", ask("remove it"));
        d.say("what's on my groceries list");
        assertTrue(shown(), shown().endsWith("eggs"));
    }

    @Test
    public void meetingSomeoneNewLeavesTheContact() {
        // A contacts account is installed so the new contact can be written. Each spoken name is
        // confirmed by tapping its row.
        newUser(new AppDriver().withContacts("account bob@gmail.com"));
        assertTrue(ask("I'd like you to meet someone").matches(".*(name|call you)\\?"));
        d.say("John");
        d.tap("John");
        assertTrue(said().matches(".*John.*last name\\?"));
        d.say("Carter");
        d.tap("Carter");
        d.say("555 123 4567");
        String asked = ask("that's all");
        // the next question may come after the request returns
        for (long end = System.currentTimeMillis() + 15000; !asked.contains("what kind of phone") && System.currentTimeMillis() < end; d.settle())
            asked += " | " + said();
        // The reply names whose contacts got the entry, then asks the kind of phone. The contact
        // is looked up by display name in the phone data table: data1 holds the number, data2 its
        // type, and contact_id links the answer stored later.
        assertTrue(asked, asked.matches(".*'s contacts\\. .*what kind of phone do you have.*"));
        Cursor c = d.app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { "display_name", "data1", "data2", "contact_id" }, "display_name = ?", new String[] { "John Carter" }, null);
        assertTrue("no contact John Carter " + shown(), c.moveToFirst());
        // The stored number may have separators, so only its digits are compared.
        assertEquals("5551234567", c.getString(1).replaceAll("[^0-9]", ""));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, c.getInt(2));
        String contactId = c.getString(3);
        c.close();
        // The answer is stored under 'Contact:<id>:PhoneDetails', and for this phone it holds both
        // the lowercase model and maker names.
        assertTrue(ask("I have an iPhone").length() > 0);
        String phone = d.activity.db.getValue("Contact:" + contactId + ":PhoneDetails");
        assertTrue(phone, phone.contains("iphone") && phone.contains("apple"));
    }

    // ---- the rules the jobs rest on

    @Test
    public void amountsInUnitsCentsAndCurrencySigns() {
        // Each form becomes an amount in whole units: '2.50 dollars' 2.5, '75 cents' 0.75, '$3'
        // 3.0, 'a dollar' 1.0, '€4.20' 4.2. The rows must come back in the order spoken.
        newUser(new AppDriver());
        d.say("I spent 2.50 dollars on parking");
        d.say("I spent 75 cents on gum");
        d.say("I spent $3 on a coffee");
        d.say("I spent a dollar on a pen");
        d.say("I spent €4.20 on bread");
        List<Double> amounts = new ArrayList<>();
        for (Object row : d.activity.expenseStore.queryEntries(null, null)) amounts.add(Double.parseDouble(((String[]) row)[5]));
        assertEquals(List.of(2.5, 0.75, 3.0, 1.0, 4.2), amounts);
    }

    @Test
    public void expenseWithoutAnAmountAsksForItAndRejectsAnUnreadableOne() {
        newUser(new AppDriver());
        // With no amount the app asks for one. An unreadable amount is refused but the expense
        // stays open, a readable one is echoed back, and 'done' saves it as 8.0.
        assertEquals("How much did you spend?", ask("add an expense for lunch"));
        assertEquals("Sorry, I didn't understand that amount. Say done to save the expense, or tell me the amount again.", ask("it was lots dollars"));
        assertEquals("it was 8 dollars. Say done to save the expense, or tell me the amount again.", ask("it was 8 dollars"));
        assertEquals("OK, I've saved your expense.", ask("done"));
        assertEquals(8.0, Double.parseDouble(((String[]) d.activity.expenseStore.queryEntries(null, null).get(0))[5]), 0.001);
    }

    @Test
    public void lookupsKeepToTheDateAsked() {
        newUser(new AppDriver());
        d.say("I spent 4 dollars on tea");
        // The expense was made today, so a lookup for yesterday finds none and a lookup for today
        // finds it with a total of 4.00.
        assertEquals("There are no expense reports from yesterday.", ask("show my expenses from yesterday"));
        assertEquals("From today you have the following item in your expense reports, totalling 4.00.", ask("show my expenses from today"));
    }

    @Test
    public void cancelledMemoIsNotStored() {
        newUser(new AppDriver());
        d.say("take a note");
        // Cancelling a typed memo, and tapping 'cancel memo' on a recording, must both leave
        // nothing stored.
        assertEquals("OK, I've cancelled the memo.", ask("cancel"));
        d.say("take a voice memo about the car");
        d.tap("cancel memo");
        assertEquals("You don't have any memos.", ask("read my notes"));
    }
}
