/*
 * Exercises the app's voice email jobs end to end: each test builds a fresh AppDriver with
 * start(), usually registers one account with account(), then speaks, taps or types through the
 * driver and checks what the app said and what the driver's mail server recorded as sent. start()
 * drains the greeting's speech and intents, so later assertions see only output from the test's
 * own steps. Time moves only through waitMinutes, so a mail check can notice a message only if
 * mailFrom runs before the wait that follows it. heard() merges activity speech with the
 * background service's speech, which the incoming-mail tests need because announcements come from
 * the service.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Email by voice, each job run from the start against the mail server stand-in
 * (MailServer): Ann's mailbox ann@example.com, and Bob Smith a contact with an email address.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailJobsTest {

    /** The app started, its greeting already taken. */
    private static AppDriver start() {
        // Stores a first name in the database before the app starts, so the greeting and the jobs
        // run for a named user.
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).setFirstName("Ann");
        // The two contacts share the Friends group used by the group send; the mail server's
        // single user has the address and password that account() passes, so only a matching
        // password logs in.
        AppDriver d = new AppDriver().withContacts("Bob Smith|mobile:555-123-4567|bob@example.com|Friends")
                .withContacts("Alice Jones|mobile:555-222-3333|alice@example.com|Friends")
                .withMail("user ann@example.com|secret").start();
        // Drains the greeting's speech and launched intents so each test's assertions start from
        // empty.
        d.spoken();
        d.intents();
        return d;
    }

    /** Ann's IMAP account on the stand-in, the outgoing default, checked every 5 minutes; its record number. */
    private static String account(AppDriver d, String password) {
        // Default overload: an IMAP account on the mail server's IMAP port.
        return account(d, password, "IMAP", d.mail.imapPort());
    }

    private static String account(AppDriver d, String password, String type, int port) {
        EmailAccountDb accounts = new EmailAccountDb(d.activity);
        // The arguments are positional, and ports go in as strings, hence the empty-string
        // concatenation; the same local host serves incoming and outgoing mail, and the 5-minute
        // interval is what the tests' waitMinutes(5) calls line up with.
        long id = accounts.insertAccount("Home", "ann@example.com", password, type, "ann@example.com", "127.0.0.1", "None",
                "" + port, "Other", "127.0.0.1", "None", "" + d.mail.smtpPort(), "NotifyPrompt", "Yes", "Yes",
                "Yes", "On", "5 minutes", "Ann Lee", "");
        // Runs right after the insert so the app's account state includes the new row before any
        // command is spoken.
        accounts.syncAccounts();
        return Long.toString(id);
    }

    /** What the app spoke since the last call, on its screen and from its service (announcements). */
    private static List<String> heard(AppDriver d) {
        // Activity speech comes first and service speech is appended after it, so the list groups
        // by source rather than by time.
        List<String> out = new ArrayList<>(d.spoken());
        out.addAll(d.serviceSpoken());
        return out;
    }

    @Test
    public void sendsAnEmailToAContactThroughTheAccount() {
        AppDriver d = start();
        account(d, "secret");
        // One phrase carries recipient, subject and body; each sent() entry reads "from ->
        // recipients: subject | body".
        d.say("send an email to bob smith subject lunch plans saying see you at noon");
        assertTrue(d.spoken().contains("Sending your email."));
        assertEquals(List.of("ann@example.com -> bob@example.com: lunch plans | see you at noon"), d.mail.sent());
    }

    @Test
    public void sendsToSeveralRecipientsAndToAGroupByDictation() {
        AppDriver d = start();
        account(d, "secret");
        // Dictation mode: each answer is a separate say, and "done" closes the recipient list, the
        // subject and the body in turn, giving two recipients, subject "party" and body "come at
        // eight" as the first expected row shows.
        for (String said : new String[] { "send an email", "bob smith", "alice jones", "done", "party", "done", "come at eight", "done" })
            d.say(said);
        d.say("send an email to the friends group subject picnic saying bring food");
        // The group send lists its members in the opposite order to the dictated send, and the
        // assertion fixes both orders.
        assertEquals(List.of("ann@example.com -> bob@example.com, alice@example.com: party | come at eight",
                "ann@example.com -> alice@example.com, bob@example.com: picnic | bring food"), d.mail.sent());
    }

    @Test
    public void sendsARecordedVoiceMessage() {
        AppDriver d = start();
        account(d, "secret");
        d.say("send a voice email to bob smith");
        assertTrue(d.spoken().contains("Record your message for Bob Smith after the beep, and tap the screen when you are done."));
        // Tapping the button ends the recording; the mail goes out with a default subject and body
        // and the recording attached, shown in brackets with its file name and type.
        d.tap("TAP WHEN DONE");
        assertEquals(List.of("ann@example.com -> bob@example.com: Voice Message | Please listen to the attached recording"
                + " [attached voicemessage.3ga AUDIO/3GPP]"), d.mail.sent());
    }

    @Test
    public void withNoAccountTheMessageGoesToAnotherMailApp() {
        AppDriver d = start();
        // No account() call here, so the app has no account to send through.
        d.say("send an email to bob smith subject lunch plans saying see you at noon");
        assertTrue(d.spoken().contains("Choose the email app to send your message with."));
        Intent chooser = null;
        // Keeps the last chooser intent launched; if none was launched, chooser stays null and the
        // next line throws, failing the test.
        for (Intent intent : d.intents()) if (Intent.ACTION_CHOOSER.equals(intent.getAction())) chooser = intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("bob@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("lunch plans", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The hand-off to another app must not also send through the mail server.
        assertTrue(d.mail.sent().isEmpty());
    }

    @Test
    public void incomingMailIsAnnouncedReadAndReplied() {
        AppDriver d = start();
        account(d, "secret");
        d.waitMinutes(5); // the first check marks where new mail begins
        // Arrives after the baseline check, so the next 5-minute wait is the check that finds it
        // as new.
        d.mailFrom("bob@example.com", "Dinner tonight", "Are you free for dinner tonight at seven?");
        d.waitMinutes(5);
        List<String> announced = heard(d);
        // The whole heard list is the failure message, so a miss shows what was announced instead.
        assertTrue(announced.toString(), announced.toString().contains("New email from Bob Smith, about"));
        assertTrue(announced.contains("Dinner tonight"));
        // Answers the announcement's offer to read the message aloud.
        d.say("yes");
        assertTrue(heard(d).toString().contains("Are you free for dinner tonight at seven?"));
        d.say("reply saying yes I would love to");
        List<String> readBack = heard(d);
        // The dictated reply is read back in lower case and the app asks for confirmation before
        // it sends.
        assertTrue(readBack.toString(), readBack.contains("yes i would love to. Do you want me to send this to Bob Smith?"));
        d.say("yes");
        assertTrue(heard(d).contains("Sending your email."));
        List<String> sent = d.mail.sent();
        assertEquals(1, sent.size());
        // startsWith lets the body carry more after the reply text; the subject gets a "Re: "
        // prefix.
        assertTrue(sent.get(0), sent.get(0).startsWith("ann@example.com -> bob@example.com: Re: Dinner tonight | yes i would love to"));
        d.say("read my last email");
        // Reads sender, subject and body as three separate utterances, in that order.
        assertEquals(List.of("Your last email was from Bob Smith.", "Dinner tonight", "Are you free for dinner tonight at seven?"), heard(d));
    }

    @Test
    public void mailArrivingAfterASendIsAnnouncedReadAndReplied() {
        AppDriver d = start();
        account(d, "secret");
        d.say("send an email to alice jones subject report saying the numbers look good");
        // Drains the earlier send so the later size check counts only the reply.
        d.mail.sent();
        d.waitMinutes(5);
        d.mailFrom("bob@example.com", "Boat ride", "Shall we take the boat out?");
        d.waitMinutes(5);
        List<String> announced = heard(d);
        assertTrue(announced.toString(), announced.contains("Boat ride"));
        d.say("yes");
        assertTrue(heard(d).toString().contains("Shall we take the boat out?"));
        d.say("reply saying sounds great");
        d.say("yes");
        List<String> sent = d.mail.sent();
        // size() == 1 proves the report mail was drained and only the reply went out afterwards.
        assertTrue(sent.toString(), sent.size() == 1 && sent.get(0).startsWith("ann@example.com -> bob@example.com: Re: Boat ride | sounds great"));
    }

    @Test
    public void anAutoReplyToMailOnAPop3AccountReachesTheSender() {
        AppDriver d = start();
        // Same account on the POP3 protocol and its port.
        account(d, "secret", "POP3", d.mail.pop3Port());
        // The auto-reply text and the mode under which it is sent.
        d.setting("EmailAutoReply", "I am away this week");
        d.setting("SendEmailAutoReply", "Default");
        d.waitMinutes(5);
        d.mailFrom("bob@example.com", "Dinner tonight", "Are you free for dinner?");
        d.waitMinutes(5);
        // the POP3 check announces the mail from its own thread, then the service listens for the answer
        for (int i = 0; i < 100 && !BackgroundService.listening; i++) d.settle();
        d.say("yes");
        // Sends the stored auto-reply text instead of a dictated reply.
        d.say("auto reply");
        List<String> sent = d.mail.sent();
        assertEquals(sent.toString(), 1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("ann@example.com -> bob@example.com: Re: Dinner tonight | I am away this week"));
    }

    @Test
    public void accountIsSetUpByVoiceListedEditedAndDeleted() {
        AppDriver d = start();
        d.say("add an email account");
        // The taps and typed values answer the setup steps in order; the row checked below shows
        // where name, address, password, protocol, hosts, ports and signature ended up.
        d.tap("Other");
        d.say("home");
        d.tap("home");
        d.type("Ann Lee");
        d.type("ann@example.com");
        d.type("secret");
        d.type("Regards, Ann");
        d.tap("IMAP");
        d.type("ann@example.com");
        d.type("127.0.0.1");
        d.tap("None");
        d.type("" + d.mail.imapPort());
        d.type("127.0.0.1");
        d.tap("None");
        d.type("" + d.mail.smtpPort());
        assertTrue(d.spoken().contains("Your new email account is set up."));
        // The first account inserted into a fresh database has id 1.
        String[] row = new EmailAccountDb(d.activity).getAccount("1");
        // Joins selected columns with "|" so one comparison covers all of them and a failure shows
        // them side by side.
        assertEquals("Home|ann@example.com|secret|IMAP|127.0.0.1|" + d.mail.imapPort() + "|127.0.0.1|" + d.mail.smtpPort() + "|Regards, Ann",
                String.join("|", row[1], row[2], row[3], row[4], row[6], row[8], row[10], row[12], row[20]));
        d.say("list my email accounts");
        assertTrue(d.screen().contains("Home - ann@example.com"));
        // Tapping the listed account opens its settings; changing Signature writes through to the
        // stored row at once, as the next assertion reads.
        d.tap("Home - ann@example.com");
        d.tap("Signature");
        d.type("Cheers, Ann");
        assertEquals("Cheers, Ann", new EmailAccountDb(d.activity).getAccount("1")[20]);
        d.say("list my email accounts");
        // A swipe on the listed account deletes it, after which the account count is zero.
        d.swipe("Home - ann@example.com");
        assertTrue(d.spoken().contains("I deleted the Home account."));
        assertEquals(0, new EmailAccountDb(d.activity).getAccountCount());
    }

    @Test
    public void aWrongPasswordIsReportedInTheAccountsConnectionLog() {
        AppDriver d = start();
        // The server rejects this password; the returned id keys the account's log tail in the
        // state store.
        String id = account(d, "wrong");
        d.waitMinutes(5);
        String tail = d.activity.db.getState("EmailLogTail:" + id);
        assertTrue(tail, tail.contains("Failed to access inbox: LOGIN failed. Invalid login/password"));
        // With the account's login failing, the send is still attempted through it, logged as
        // failed, and nothing reaches the server.
        d.say("send an email to bob smith subject lunch saying hello");
        assertTrue(d.activity.db.getState("EmailLogTail:" + id).contains("Failed to send \"lunch\""));
        assertTrue(d.mail.sent().isEmpty());
    }

    @Test
    public void emailIsHeldReleasedAndDiscarded() {
        AppDriver d = start();
        // Hold, release and discard need no account; only the spoken confirmations are checked.
        d.say("hold my email");
        assertTrue(d.spoken().contains("I'll hold your emails until you release them."));
        d.say("release my email");
        assertTrue(d.spoken().contains("Releasing your emails."));
        d.say("discard my email messages");
        assertTrue(d.spoken().contains("I discarded the emails that were waiting."));
    }
}
