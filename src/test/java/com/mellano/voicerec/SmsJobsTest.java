/*
 * Drives the app through AppDriver with three phone contacts, speaking commands and injecting
 * incoming texts with smsFrom. Each test then checks the spoken output, the screen rows, the SMS
 * sent box read through the content resolver, and the last send recorded by Robolectric's
 * ShadowSmsManager. Settings are written to BulletProofDatabase before the driver starts, and
 * start waits until contact names are in the grammars so commands naming them resolve. Threaded
 * work, such as marking a text read or counting held texts, is awaited with bounded settle loops.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The SMS mode (GlobalState): texts sent, replied to, replayed and announced by voice. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    private AppDriver d;

    /** The app with three contacts (two in the group Friends) and a user who has given a first name; settings as key, value pairs. */
    private AppDriver start(String... settings) {
        BulletProofDatabase db = new BulletProofDatabase(RuntimeEnvironment.getApplication());
        db.setFirstName("Ann");
        for (int i = 0; i < settings.length; i += 2) db.saveState(settings[i], settings[i + 1]);
        // Two contacts share the first name Bob, for the ambiguity test, and Bob Smith and Carol
        // White are in Friends; Carol's number uses spaces, the others dashes.
        d = new AppDriver().withContacts("Bob Smith|555-123-4567||Friends", "Bob Jones|555-987-6543", "Carol White|555 222 3333||Friends").start();
        // The contacts' names come into the grammars a moment after the start.
        for (int i = 0; i < 100 && d.activity.findCommandId("text Carol White", false) != 10011; i++) d.settle();
        d.spoken();
        return d;
    }

    @After
    public void stop() {
        if (d != null) d.stop();
    }

    /** The sent box (content://sms/sent) as "address: body" rows. */
    private List<String> sentBox() {
        List<String> rows = new ArrayList<>();
        // Ordered by _id, so rows come in the order the texts were stored, which for a group send
        // is the members' order.
        Cursor c = d.app.getContentResolver().query(Uri.parse("content://sms/sent"), new String[] {"address", "body"}, null, null, "_id");
        while (c.moveToNext()) rows.add(c.getString(0) + ": " + c.getString(1));
        c.close();
        return rows;
    }

    private void assertSaid(String words) {
        String all = d.said();
        // The whole speech is the failure message, so a failed check shows what was said.
        assertTrue(all, all.contains(words));
    }

    /** The read flag of the inbox row with that body, once the mode has marked it (it does so on a thread). */
    private String inboxRead(String body) {
        String read = null;
        // At most 50 queries, ending as soon as the flag reads "1"; a missing row gives null, and
        // if the flag never turns "1" the last value read is returned.
        for (int i = 0; i < 50 && !"1".equals(read); i++) {
            Cursor c = d.app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] {"read"}, "body=?", new String[] {body}, null);
            read = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            // Settling only while the flag is unset means no extra round after success.
            if (!"1".equals(read)) d.settle();
        }
        return read;
    }

    private ShadowSmsManager.TextSmsParams lastSent() {
        // Only the most recent send is recorded, so after a group text this holds just the last
        // member's message.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void aTextToAContactIsSentAfterTheConfirmation() {
        start("ConfirmTexts", "On").say("send a text to Bob Smith saying hello there");
        assertSaid("Shall I send it to Bob Smith?");
        // With ConfirmTexts on, nothing is stored until the yes.
        assertTrue(sentBox().isEmpty());
        d.say("yes");
        assertSaid("sent to Bob Smith");
        // The stored number is digits only and the body is capitalised: "555-123-4567" and "hello
        // there" become 5551234567 and "Hello there".
        assertEquals("[5551234567: Hello there]", sentBox().toString());
        assertEquals("5551234567", lastSent().getDestinationAddress());
    }

    @Test
    public void aTextToAGroupNamesTheGroupAndGoesToEachMember() {
        start("ConfirmTexts", "On").say("text the friends group saying meet at the gate");
        assertSaid("Shall I send it to friends?");
        d.say("yes");
        assertSaid("has been sent to friends.");
        // One stored row per Friends member, Bob Smith's first, each with the same body.
        assertEquals("[5551234567: Meet at the gate, 5552223333: Meet at the gate]", sentBox().toString());
    }

    @Test
    public void aNameMatchingTwoContactsOffersBoth() {
        start().say("send a text to Bob saying hi");
        assertSaid("Which Bob did you mean?");
        assertTrue(d.screen().contains("Bob Smith") && d.screen().contains("Bob Jones"));
    }

    @Test
    public void aDictatedMessageIsSentWhenDone() {
        start().say("send a text to Carol White");
        assertSaid("What's the message for Carol White?");
        d.say("see you soon");
        // "done" ends the dictation, and the words said before it become the body.
        d.say("done");
        assertSaid("sent to Carol White");
        assertEquals("[5552223333: See you soon]", sentBox().toString());
    }

    @Test
    public void anArrivingTextIsReadOutAndReplyIsSent() {
        start().smsFrom("555-222-3333", "are you coming tonight");
        String announced = d.said();
        assertTrue(announced, announced.contains("New text message from Carol White"));
        assertTrue(announced, announced.contains("are you coming tonight"));
        // The text is marked read on a thread, so inboxRead polls for it.
        assertEquals("1", inboxRead("are you coming tonight"));
        d.say("reply saying I will be there");
        // The reply goes to the sender of the last text, with "555-222-3333" reduced to digits.
        assertEquals("5552223333", lastSent().getDestinationAddress());
        assertTrue(lastSent().getText(), lastSent().getText().contains("will be there"));
    }

    @Test
    public void aTextArrivingAfterOneAnsweredByReplyIsAnnounced() {
        start().smsFrom("555-222-3333", "can you pick me up");
        d.say("reply saying on my way");
        // The speech about the reply is read and dropped, so the later check sees only the new
        // announcement.
        d.said();
        d.smsFrom("555-123-4567", "hello?");
        // A minute of fake time lets the queued announcement run.
        d.waitMinutes(1);
        assertSaid("New text message from Bob Smith");
        d.say("no");
    }

    @Test
    public void heldTextsAreListedByVoiceAndSummedUpWhenTheRingerIsBackToNormal() {
        // The ringer is silent while the texts arrive, and "hold" answers the first one.
        start().ringer("silent");
        d.smsFrom("555-222-3333", "are you there");
        d.say("hold");
        d.smsFrom("555-123-4567", "call me");
        d.say("list my messages");
        // the summary job counts the waiting messages a few seconds after it was queued
        for (int i = 0; i < 100 && !d.screen().contains("Text message from Bob Smith"); i++) d.settle();
        assertTrue(d.screen().toString(), d.screen().containsAll(List.of("Text message from Carol White", "Text message from Bob Smith")));
        d.said();
        // Putting the ringer back to normal brings the summary, so speech is collected across
        // settles until its question appears.
        d.ringer("normal");
        String said = "";
        for (int i = 0; i < 100 && !said.contains("Would you like to hear them now?"); i++, d.settle()) said += d.said();
        assertTrue(said, said.contains("You have 2 text messages waiting."));
        d.say("no");
    }

    @Test
    public void anAutoReplyIsSentWhenAsked() {
        // The auto-reply text and the Default choice are stored before start; the arriving text
        // makes Carol the one to answer.
        start("SMSAutoReply", "Driving now, I will call you later", "SendSMSAutoReply", "Default").smsFrom("555-222-3333", "where are you");
        d.say("auto reply");
        assertSaid("OK, I'll send your auto reply.");
        assertTrue(sentBox().toString(), sentBox().contains("5552223333: Driving now, I will call you later"));
    }

    @Test
    public void theLastTextIsReplayed() {
        start().smsFrom("555-123-4567", "running late");
        d.say("no");
        d.said();
        d.say("what was the last text message");
        String replay = d.said();
        assertTrue(replay, replay.contains("running late"));
    }

    @Test
    public void theSenderOfTheLastTextIsCalledBack() {
        start().smsFrom("555-123-4567", "call me");
        d.say("no");
        // Intents are read here, so the check below sees only the ones launched later.
        d.intents();
        d.say("call them back");
        assertSaid("Shall I call Bob Smith back?");
        d.say("yes");
        // The number may show up in speech or in a launched intent, so both are searched.
        String shown = d.said() + d.intents();
        assertTrue(shown, shown.contains("5551234567"));
    }

    @Test
    public void waitingTextsAreDiscarded() {
        start().say("discard waiting text messages");
        assertSaid("discarded the waiting text messages");
    }

    @Test
    public void myLocationIsSharedByText() {
        start().say("send my location to Carol White");
        assertSaid("Shall I tell Carol White where you are?");
        d.say("yes");
        assertTrue(sentBox().toString(), sentBox().toString().contains("5552223333: Right now I am at this location"));
        // The location text also carries a maps link to the current position.
        assertTrue(sentBox().toString(), sentBox().toString().contains("maps.google.com/maps?q=loc:"));
    }

    @Test
    public void theAppIsRecommendedByText() {
        start().say("tell Carol White about eva");
        assertSaid("Shall I tell Carol White about Eva?");
        d.say("yes");
        assertTrue(sentBox().toString(), sentBox().toString().contains("market.android.com/details?id=com.mellano.voicerec"));
    }

    // Rules and error paths

    @Test
    public void anEmptyDictationIsAskedAgainAndCancelDropsTheText() {
        start().say("send a text to Carol White");
        d.said();
        // "again" with nothing dictated yet asks for the message anew rather than failing.
        d.say("again");
        assertSaid("There is nothing to take back yet. What's the message?");
        d.say("cancel");
        assertSaid("the text message is cancelled");
        assertTrue(sentBox().isEmpty());
    }

    @Test
    public void anArrivingTextIsLeftToThePhoneWhenSmsMessagesIsIgnore() {
        // With SMSMessages set to Ignore, the arriving body is never spoken.
        start("SMSMessages", "Ignore").smsFrom("555-222-3333", "hello");
        String all = d.said();
        assertFalse(all, all.contains("hello"));
    }
}
