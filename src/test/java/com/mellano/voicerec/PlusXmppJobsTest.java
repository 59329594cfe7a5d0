/*
 * Drives the app through AppDriver against a fake chat server (d.xmpp) and a fake Google+ gateway
 * (d.plus): it speaks commands, taps and types, then checks what the app said, what the screen
 * shows and what the fakes received. Each test writes a first name and key, value settings to
 * BulletProofDatabase before AppDriver starts, so the app reads them at startup. chatAccount and
 * startPlus add an account or the gateway's data on top of that. Background work is awaited by
 * calling d.settle() in bounded loops until a condition holds, and the one driver is stopped after
 * each test.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chat (XMPP) accounts, messages and replies, and Google+ posts and contacts, by voice. */
@RunWith(RobolectricTestRunner.class)
public class PlusXmppJobsTest {

    /**
     * Users given to the fake chat server as pipe-separated lines; Ann's line lists Bob and Carol,
     * and the set-up test expects both in her contact list under these display names.
     */
    private static final String[] CHAT_USERS = {
            "ann@chat.local|secret|Ann Lee|bob@chat.local,carol@chat.local",
            "bob@chat.local|bobpw|Bob Smith|ann@chat.local",
            "carol@chat.local|carolpw|Carol White|ann@chat.local" };

    /**
     * Set by start, by startPlus or directly in one test, and stopped in stop; it is still null if
     * a test fails before the driver is built.
     */
    private AppDriver d;

    @After
    public void stop() {
        if (d != null) d.stop();
    }

    /** The app of a user who has given a first name, with the chat server's users; settings as key, value pairs. */
    private AppDriver start(String... settings) {
        BulletProofDatabase db = new BulletProofDatabase(RuntimeEnvironment.getApplication());
        db.setFirstName("Ann");
        // Settings are read in pairs, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key; they are written before the driver
        // starts so the app sees them at startup.
        for (int i = 0; i < settings.length; i += 2) db.saveState(settings[i], settings[i + 1]);
        d = new AppDriver().withXmppUsers(CHAT_USERS).start();
        d.spoken();
        return d;
    }

    /** Ann's chat account, as the setup would store it, logged in; Bob is an included contact. */
    private void chatAccount() {
        // The included-contacts setting names Bob under Ann's account; the wait below depends on
        // his name reaching the grammars.
        start("XmppIncludedContacts", ":ann@chat.local>bob@chat.local:");
        // The account goes straight into the database rather than through the voice setup,
        // pointing at the fake server on the loopback address and its run-time port.
        new XmppAccountDatabase(d.activity).insertAccount("Work Chat", "ann@chat.local", "secret", "127.0.0.1",
                String.valueOf(d.xmpp.port()), "chat.local", "NotifyPrompt", "No", "Yes", "Yes", "On");
        // the account logs in, then the contacts' names come into the grammars
        for (int i = 0; i < 200 && d.activity.findCommandId("chat with bob", false) != 10043; i++) d.settle();
        d.spoken();
    }

    @Test
    public void chatAccountSetUpByVoiceLogsIn() {
        start();
        d.say("set up a new chat account");
        assertTrue(d.screen().contains("Jabber Messenger"));
        d.tap("Jabber Messenger");
        d.say("work chat");
        d.tap("Work Chat");
        d.type("ann@chat.local");
        d.type("secret");
        d.type("127.0.0.1");
        // The server's port is only known at run time, so it is typed as text.
        d.type(String.valueOf(d.xmpp.port()));
        d.type("chat.local");
        assertTrue(d.said().contains("The chat account has been created."));
        // Login happens on another thread, so up to 100 settles are allowed; the next assertion
        // then requires Ann, and only Ann, to be online.
        for (int i = 0; i < 100 && d.xmpp.online().isEmpty(); i++) d.settle();
        assertEquals("[ann@chat.local]", d.xmpp.online().toString());
        d.say("list my chat contacts");
        assertTrue(d.screen().contains("Bob Smith (bob@chat.local)"));
        assertTrue(d.screen().contains("Carol White (carol@chat.local)"));
    }

    @Test
    public void aChatServerOfferingNoEncryptionGetsNoLogin() {
        start();
        // TLS is turned off before the account exists and the connection starts, so the login
        // attempt meets a server without encryption.
        d.xmpp.offerTls = false;
        XmppAccountDatabase accounts = new XmppAccountDatabase(d.activity);
        accounts.insertAccount("Work Chat", "ann@chat.local", "secret", "127.0.0.1",
                String.valueOf(d.xmpp.port()), "chat.local", "NotifyPrompt", "No", "Yes", "Yes", "On");
        // connectAll is called directly instead of waiting for the app, so the empty online list
        // is checked as soon as it returns.
        XmppConnector.get(d.activity).connectAll(accounts);
        assertEquals("[]", d.xmpp.online().toString());
    }

    @Test
    public void aSwipedChatAccountIsDeleted() {
        start();
        new XmppAccountDatabase(d.activity).insertAccount("Work Chat", "ann@chat.local", "secret", "127.0.0.1",
                String.valueOf(d.xmpp.port()), "chat.local", "NotifyPrompt", "No", "Yes", "Yes", "On");
        d.say("list my chat accounts");
        // Swiping the listed row deletes the account; the second listing shows it is gone from the
        // database, not only from the screen.
        d.swipe("Work Chat");
        assertTrue(d.said().contains("I've deleted the Work Chat account."));
        d.say("list my chat accounts");
        assertTrue(d.said().contains("You don't have any chat accounts yet."));
    }

    @Test
    public void chatMessageSentByVoiceReachesTheContact() {
        chatAccount();
        d.say("send a chat message to bob saying on my way");
        assertTrue(d.said().contains("Your instant message has been sent to Bob Smith."));
        // The fake server records each delivery as "from -> to: body"; the dictation arrives
        // capitalised with a full stop and trailing space, so "on my way" becomes "On my way. ".
        assertEquals("[ann@chat.local -> bob@chat.local: On my way. ]", d.xmpp.received().toString());
    }

    @Test
    public void arrivingChatMessageIsReadAndAnsweredByReply() {
        chatAccount();
        d.chatFrom("bob@chat.local", "ann@chat.local", "are you coming");
        // The prompt comes from the service rather than the activity, so serviceSpoken is polled.
        for (int i = 0; i < 100 && !d.serviceSpoken().contains("Would you like to hear it?"); i++) d.settle();
        d.say("yes");
        String read = d.said();
        assertTrue(read, read.contains("are you coming") && read.contains("Would you like to reply?"));
        // Reading received here drops the earlier traffic, so the next check sees only the reply:
        // "ok" sent as "Ok. ".
        d.xmpp.received();
        d.say("reply ok");
        assertEquals("[ann@chat.local -> bob@chat.local: Ok. ]", d.xmpp.received().toString());
        d.say("replay my last chat message");
        assertTrue(d.said().contains("The last instant message was from Bob Smith."));
    }

    @Test
    public void aHeldChatMessageIsReadOnReleaseAndTheNextOneAfterIt() {
        chatAccount();
        d.chatFrom("bob@chat.local", "ann@chat.local", "are you coming");
        askedToHear();
        // After hold, a second message arrives; release must offer the first one again before the
        // second.
        d.say("hold");
        d.chatFrom("bob@chat.local", "ann@chat.local", "the road is closed");
        d.say("release chat messages");
        askedToHear();
        d.say("yes");
        assertTrue(d.said().contains("are you coming"));
        // Declining to reply to the first message lets the second one be offered.
        d.say("no");
        askedToHear();
        d.say("yes");
        assertTrue(d.said().contains("the road is closed"));
    }

    /** Waits until the service asks whether to read a new chat message. */
    private void askedToHear() {
        for (int i = 0; i < 100 && !d.serviceSpoken().contains("Would you like to hear it?"); i++) d.settle();
    }

    /**
     * Gateway contacts as pipe-separated lines; their leading numbers are what the
     * PlusIncludedContacts settings list between colons, and Carol's last field is empty.
     */
    private static final String[] PLUS_CONTACTS = {
            "1001|Bob Smith|male|1980-03-04|bob@example.com|Boston|Sailing",
            "1002|Carol White|female|1985-11-20|carol@example.com|Denver|" };

    /** The app with Google+ turned on in the settings and the gateway's contacts, and the given plus.txt lines and settings (key, value pairs). */
    private void startPlus(String[] plusLines, String... settings) {
        BulletProofDatabase db = new BulletProofDatabase(RuntimeEnvironment.getApplication());
        db.setFirstName("Ann");
        // Google+ is switched on before the caller's settings are written, so a PlusEnabled pair
        // from the caller would replace it.
        db.saveState("PlusEnabled", "Yes");
        for (int i = 0; i < settings.length; i += 2) db.saveState(settings[i], settings[i + 1]);
        // withPlus is called twice, once for the contacts and once for the extra lines; an empty
        // array adds nothing.
        d = new AppDriver().withPlus(PLUS_CONTACTS).withPlus(plusLines).start();
        d.spoken();
    }

    /** Bob's post of ten minutes ago, as a plus.txt line. */
    private static String[] bobsPost() {
        // The time stamp is now minus 600000 ms, which is 10 minutes, formatted to the minute, so
        // the post counts as new whenever the test runs.
        return new String[] { "post 9001|1001|" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(System.currentTimeMillis() - 600000)) + "|Out on the boat today" };
    }

    /** What the app says, from its worker threads, until it has said the words (or the time is up). */
    private String saidUntil(String words) {
        String heard = "";
        // said() is read before each settle and appended, so speech spread over several rounds is
        // kept; after 100 rounds the text is returned even without the words, so the caller's
        // assertion can show it.
        for (int i = 0; i < 100 && !heard.contains(words); i++, d.settle()) heard += d.said();
        return heard;
    }

    @Test
    public void googlePlusUpdatePostedByVoiceReachesGooglePlus() {
        startPlus(new String[0]);
        d.say("post on google plus hello");
        // Posting happens off the main thread, so the gateway is polled up to 50 times.
        for (int i = 0; i < 50 && d.plus.posts().isEmpty(); i++) d.settle();
        // The gateway records the post as two empty fields followed by the spoken text.
        assertEquals("[||hello]", d.plus.posts().toString());
        assertTrue(d.said().contains("Your Plus status update has been posted"));
    }

    @Test
    public void googlePlusFriendsListed() {
        startPlus(new String[0]);
        d.say("show my google plus friends");
        assertTrue(d.said().contains("Here are your Google+ contacts."));
        List<String> screen = d.screen();
        assertTrue(screen.toString(), screen.contains("Bob Smith") && screen.contains("Carol White"));
        d.say("show my google plus friends named carol");
        assertTrue(d.said().contains("Here are your Google+ contacts containing carol."));
        screen = d.screen();
        // The filtered listing closes the screen: Carol's row is last, and the spoken command sits
        // two rows above it.
        assertEquals("Carol White", screen.get(screen.size() - 1));
        assertEquals("show my google plus friends named carol", screen.get(screen.size() - 3));
    }

    @Test
    public void includedGooglePlusContactShownWithItsDetails() {
        BulletProofDatabase db = new BulletProofDatabase(RuntimeEnvironment.getApplication());
        db.setFirstName("Ann");
        db.saveState("PlusEnabled", "Yes");
        // Includes Bob's id so his profile can be asked for by name.
        db.saveState("PlusIncludedContacts", ":1001:");
        d = new AppDriver().withPlus(PLUS_CONTACTS).start();
        // The included contact's name reaches the grammars some time after startup, so up to 200
        // settles wait until findCommandId returns the expected id.
        for (int i = 0; i < 200 && d.activity.findCommandId("display bob google plus profile", false) != 10046; i++) d.settle();
        d.say("display bob google plus profile");
        List<String> screen = d.screen();
        assertTrue(screen.toString(), screen.contains("Email: bob@example.com") && screen.contains("Current Location : Boston"));
    }

    @Test
    public void googlePlusStaysOffUntilTurnedOn() {
        // Plain start leaves PlusEnabled unset, and the app then treats Google+ as off.
        start();
        d.say("show my google plus friends");
        assertTrue(d.said().contains("Google+ is switched off. Turn it on in the settings first."));
        d.say("post on google plus hello");
        // The refused post never reaches the gateway.
        assertTrue(d.plus.posts().isEmpty());
    }

    @Test
    public void googlePlusFeedCheckedByVoiceIsReadAloud() {
        startPlus(bobsPost(), "PlusIncludedContacts", ":1001:");
        d.say("check my google plus feed");
        assertTrue(d.said().contains("You have 1 new Google+ post."));
        // The feed is read out by a later job, so a minute of fake time passes before the speech
        // is collected.
        d.waitMinutes(1);
        String heard = saidUntil("Would you like to comment on it?");
        assertTrue(heard, heard.contains("Bob Smith posted on Google+ | Out on the boat today"));
    }

    @Test
    public void googlePlusBirthdayTodayIsAnnouncedWhenTheDateChanges() {
        // Today's date with the year replaced by 1990, so the month and day are today's in
        // whatever year the test runs.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()).replaceFirst("^\\d{4}", "1990");
        // Dan is an extra contact with id 1003 and is included along with Bob; birthday
        // announcements are switched on.
        startPlus(new String[] { "1003|Dan Brown|male|" + today + "|dan@example.com|Austin|" }, "PlusBirthdayAnnounce", "Yes", "PlusIncludedContacts", ":1001:1003:");
        // The date change is what sets off the birthday check.
        d.dateChanged();
        d.waitMinutes(1);
        String heard = saidUntil("birthday");
        assertTrue(heard, heard.contains("It's Dan Brown's birthday today."));
    }

    @Test
    public void googlePlusFeedCheckedOnItsIntervalAndReadAloud() {
        // The check window runs from 00:00 to 23:59, covering the whole day, so the interval check
        // runs at any time of day.
        startPlus(bobsPost(), "PlusActive", "Yes", "PlusMessages", "SpeakPrompt", "PlusCheckAfter", "00:00", "PlusCheckUntil", "23:59", "PlusIncludedContacts", ":1001:");
        d.pause(7);
        d.waitMinutes(1);
        String heard = saidUntil("Out on the boat today");
        assertTrue(heard, heard.contains("Out on the boat today"));
        d.say("no"); // the feed job ends
    }
}
