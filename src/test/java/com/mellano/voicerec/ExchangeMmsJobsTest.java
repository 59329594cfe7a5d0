/*
 * Runs the Exchange calendar job, replies to Exchange mail and the MMS voice message job through
 * AppDriver under AppRunner, reusing CalendarJobsTest's begin, ask and shows helpers. knownUser
 * sets skipSetup before each test so the app starts past name setup. The mail tests share
 * exchangeMailRead, which brings the app to the point where an announced message has been read,
 * and then compare the Sent Items rows returned by sentMail, which waits for the app's sending
 * thread to put one there.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The Exchange calendar job, Exchange replies and the voice message job, each from the start. */
@RunWith(AppRunner.class)
public class ExchangeMmsJobsTest {

    @Before
    public void knownUser() {
        // A static flag, so it is set again before every test instead of once per class.
        ActivityMain.skipSetup = true;
    }

    private static AppDriver begin(AppDriver d) { return CalendarJobsTest.begin(d); }

    private static void ask(AppDriver d, String text) { CalendarJobsTest.ask(d, text); }

    private static boolean shows(AppDriver d, String text) { return CalendarJobsTest.shows(d, text); }

    @Test
    public void anExchangeEventIsReadOutAndCancelledOnTheServer() {
        // One local event and one Exchange event, both tomorrow, so the day's list must merge the
        // two sources.
        AppDriver d = begin(new AppDriver()
                .withCalendar("event||Dentist|tomorrow 14:00|tomorrow 15:00")
                .withExchange("account|Work|me@example.com|secret", "event||Budget meeting|tomorrow 10:00|tomorrow 11:00|figures|Room 4"));
        ask(d, "what's on tomorrow");
        String said = String.join("\n", d.spoken());
        // "2 items" counts the local and the Exchange event together.
        assertTrue(said, said.contains("2 items"));
        assertTrue(shows(d, "At 10:00 AM Budget meeting") && shows(d, "At 2:00 PM Dentist"));
        // The cancel request resolves to the Exchange meeting, and yes moves it from the server's
        // Calendar folder into Deleted Items.
        ask(d, "cancel my meeting tomorrow");
        said = String.join("\n", d.spoken());
        assertTrue(said, said.contains("Do you want to cancel Budget meeting"));
        ask(d, "yes");
        assertTrue(d.exchange.itemsIn("Calendar").isEmpty());
        List<com.mellano.standin.ExchangeServer.Item> deleted = d.exchange.itemsIn("Deleted Items");
        assertEquals(1, deleted.size());
        assertEquals("Budget meeting", deleted.get(0).subject);
    }

    @Test
    public void anEventIsAddedToTheExchangeCalendarAndMovedThere() {
        AppDriver d = begin(new AppDriver().withExchange("account|Work|me@example.com|secret",
                "event||Budget meeting|tomorrow 10:00|tomorrow 11:00|figures|Room 4"));
        ask(d, "list my calendars");
        // The two taps end with the screen showing Reminders assigned to the Exchange account's
        // Calendar, so the reminder added below is stored on the server.
        d.tap("Reminders");
        d.tap("Reminders");
        assertTrue(shows(d, "Reminders : Work:Calendar"));
        ask(d, "move my meeting tomorrow to 12 pm");
        String said = String.join("\n", d.spoken());
        assertTrue(said, said.contains("I've moved Budget meeting"));
        ask(d, "remind me tomorrow at 9 am to call the bank");
        // Tomorrow's date as now plus 86,400,000 ms (24 hours), formatted to match the date part
        // of the item rows.
        String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L));
        // The moved meeting keeps its one-hour length (10:00 to 11:00 becomes 12:00 to 13:00) and
        // its location; the reminder is stored under subject "Reminder" with a ten-minute span,
        // 09:00 to 09:10.
        assertEquals(List.of("Calendar|Budget meeting|" + tomorrow + " 12:00|" + tomorrow + " 13:00|Room 4|",
                "Calendar|Reminder|" + tomorrow + " 09:00|" + tomorrow + " 09:10||"), d.exchangeItems());
    }

    @Test
    public void anExchangeMeetingIsNeitherListedNorRungAsAnAlarm() {
        AppDriver d = begin(new AppDriver().withExchange("account|Work|me@example.com|secret",
                "event||Sprint review|tomorrow 09:00|tomorrow 10:00|demo day|Room 2"));
        ask(d, "remind me tomorrow at 10 am to renew my passport");
        ask(d, "wake me up tomorrow at 7 am");
        ask(d, "show my alarms");
        // The alarm list shows the wake-up alarm but not the Exchange meeting, whose body text
        // would appear if it were listed.
        assertTrue(shows(d, "Wake up : ") && !shows(d, "demo day"));
        ask(d, "remind me in 20 minutes to check the oven");
        // 21 minutes is one past the reminder's 20, so it is ringing by now.
        d.waitMinutes(21);
        assertEquals("Reminder: Check the oven", d.ringing());
    }

    /** An Exchange mail from Rosa arrives, is announced, and the user says yes to hear it. */
    private static AppDriver exchangeMailRead(String autoReply) {
        AppDriver d = begin(new AppDriver().withContacts("Rosa Vidal|mobile:555-710-1000|rosa@vidal.test|")
                .withExchange("account|Office|june@fabrikam.test|ews-77"));
        d.setting("EmailAutoReply", autoReply);
        d.setting("SendEmailAutoReply", "Default");
        // The first 15-minute wait sets the baseline; mail that arrives afterwards is announced at
        // the next check.
        d.waitMinutes(15);
        d.exchangeMailFrom("rosa@vidal.test", "Seed order", "Did the seeds arrive");
        d.waitMinutes(15);
        // Waits up to 100 settles for the background service to start listening before answering
        // the announcement.
        for (int i = 0; i < 100 && !BackgroundService.listening; i++) d.settle();
        ask(d, "yes");
        return d;
    }

    /** The rows of the stand-in's sent mail, once the app's sending thread has put one there. */
    private static List<String> sentMail(AppDriver d) {
        // Polls up to 100 settles; if nothing is sent, the list returned is empty and the caller's
        // assertion fails with it.
        for (int i = 0; i < 100 && d.exchange.itemsIn("Sent Items").isEmpty(); i++) d.settle();
        // Each item row starts with its folder name, so the prefix filter keeps only sent mail.
        return d.exchangeItems().stream().filter(row -> row.startsWith("Sent Items|")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void aReplyToAnExchangeMailReachesTheSentMail() {
        AppDriver d = exchangeMailRead("");
        ask(d, "reply saying yes they came today");
        ask(d, "yes");
        // The sent body puts the reply text first and the original message after it, quoted with
        // "> ".
        assertEquals(List.of("Sent Items|june@fabrikam.test -> rosa@vidal.test|Re: Seed order|yes they came today /  / > Did the seeds arrive"), sentMail(d));
    }

    @Test
    public void theAutoReplyToAnExchangeMailReachesItsSender() {
        AppDriver d = exchangeMailRead("Out until friday");
        ask(d, "auto reply");
        // The stored auto-reply text takes the place of dictated text, with the original still
        // quoted.
        assertEquals(List.of("Sent Items|june@fabrikam.test -> rosa@vidal.test|Re: Seed order|Out until friday /  / > Did the seeds arrive"), sentMail(d));
    }

    @Test
    public void aVoiceReplyToAnExchangeMailReachesTheSentMailWithItsRecording() {
        AppDriver d = exchangeMailRead("");
        ask(d, "reply by voice");
        d.tap("TAP WHEN DONE");
        // The body is the default voice-message text with the recording attached under its file
        // name.
        assertEquals(List.of("Sent Items|june@fabrikam.test -> rosa@vidal.test|Re: Seed order|Please listen to the attached recording /  / > Did the seeds arrive [attached voicemessage.3ga]"), sentMail(d));
        // The attachment has content, and no draft is left behind once the mail is sent.
        assertTrue(d.exchange.itemsIn("Sent Items").get(0).attachments.get(0).content.length > 0 && d.exchange.itemsIn("Drafts").isEmpty());
    }

    @Test
    public void aVoiceMessageIsRecordedAndPostedToTheMmsCentre() {
        AppDriver d = begin(new AppDriver().withContacts("Bob Smith|mobile:555-123-4567||"));
        d.setting("VoiceMsgDisableWifi", "No");
        ask(d, "send a voice message to bob smith");
        assertTrue(String.join("\n", d.spoken()).contains("Record your voice message for Bob Smith after the beep"));
        // Tapping the recording screen ends the recording and starts the send.
        d.tap("RECORDING");
        // Posting runs on another thread, so this waits on wall-clock time, up to 20 seconds, and
        // stops early once "has been sent" is logged.
        long end = System.currentTimeMillis() + 20000;
        while (!String.join("\n", d.activity.spokenLog).contains("has been sent") && System.currentTimeMillis() < end) d.settle();
        assertEquals(1, d.mmsCentre.received.size());
        com.mellano.standin.MmsCentre.Message sent = d.mmsCentre.received.get(0);
        // The recipient is the contact's mobile number with its dashes removed.
        assertEquals(List.of("5551234567"), sent.to);
        // Exactly one part, typed audio/3gp, and its data begins with the AMR file header.
        assertTrue(sent.parts.toString(), sent.parts.size() == 1 && sent.parts.get(0).startsWith("audio/3gp|AudioMessage|"));
        assertTrue(new String(sent.data.get(0)).startsWith("#!AMR"));
        String said = String.join("\n", d.spoken());
        assertTrue(said, said.contains("Your text message has been sent to Bob Smith"));
    }
}
