/*
 * Robolectric tests speak requests to the app through an AppDriver and check what follows: rows in
 * the calendar provider's events, reminders and attendees tables, scheduled alarms, launched
 * intents and stored states. The begin, ask and shows helpers poll with time limits and call
 * settle in each pass, so the app's queued work keeps moving while a test waits. ask waits until
 * spokenLog grows past its size before the request, so answers are read in step with requests.
 * Expected start times come from at(), in the default time zone, and are compared with stored
 * dtstart values.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The calendar, reminder and alarm jobs, each from the start, and the date rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    /**
     * The provider URI whose events the events helper reads back and the tests count.
     */
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

    @Before
    public void knownUser() {
        // Set before every test, ahead of any AppDriver starting the activity.
        ActivityMain.skipSetup = true;
    }

    /** The events of the calendar stand-in as "title|description|dtstart|rrule". */
    private static List<String> events(AppDriver d) {
        List<String> out = new ArrayList<>();
        // Sorted by dtstart, so list position is time order, and tests pick events by that index.
        Cursor c = d.app.getContentResolver().query(EVENTS, new String[] { "title", "description", "dtstart", "rrule" }, null, null, "dtstart");
        while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2) + "|" + c.getString(3));
        c.close();
        return out;
    }

    /** Today (plus days) at the hour and minute, in ms. */
    private static long at(int days, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed, so at(1, 9, 0) is exactly tomorrow 09:00:00.000;
        // tests then use at(...) / 1000 as a prefix: 1700000000000 / 1000 = 1700000000, which any
        // dtstart in that second starts with.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Starts the app and waits (up to 10 s) for its greeting, so it does not come between a request and its answer. */
    static AppDriver begin(AppDriver d) {
        d.start();
        long end = System.currentTimeMillis() + 10000;
        while (d.activity.spokenLog.isEmpty() && System.currentTimeMillis() < end) d.settle();
        d.settle();
        d.spoken();
        return d;
    }

    /** Says the text and waits (up to 15 s) until the app has answered it aloud. */
    static void ask(AppDriver d, String text) {
        // The log size before speaking; the loop below ends when the log grows past it or after 15
        // s.
        int seen = d.activity.spokenLog.size();
        d.say(text);
        long end = System.currentTimeMillis() + 15000;
        while (d.activity.spokenLog.size() == seen && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost while the loop goes
                // on.
                Thread.currentThread().interrupt();
            }
            d.settle();
        }
    }

    /** Whether a row showing the text appears within 8 s. */
    static boolean shows(AppDriver d, String text) {
        long end = System.currentTimeMillis() + 8000;
        while (!joined(d.screen()).contains(text) && System.currentTimeMillis() < end) d.settle();
        // Checked once more after the loop, so a timeout returns false and a late match still
        // returns true.
        return joined(d.screen()).contains(text);
    }

    private static String joined(List<String> texts) {
        return String.join("\n", texts);
    }

    @Test
    public void aReminderIsStoredAtTheTimeSaid() {
        AppDriver d = begin(new AppDriver());
        ask(d, "remind me tomorrow at 9 am to call the bank");
        assertTrue(joined(d.spoken()).contains("I've set your reminder on"));
        List<String> stored = events(d);
        // Exactly one event, so the reminder was not stored twice.
        assertEquals(1, stored.size());
        assertTrue(stored.get(0), stored.get(0).startsWith("Reminder|Call the bank|" + at(1, 9, 0) / 1000));
    }

    @Test
    public void aReminderRingsWhenTheClockReachesItAndSnoozesUnanswered() {
        AppDriver d = begin(new AppDriver());
        ask(d, "remind me in 10 minutes to call the bank");
        // Timeline from the request: silent at 5 minutes, ringing at 11, silent again at 16 after
        // the 5-minute timeout, and ringing again at 22 after the snooze.
        d.waitMinutes(5);
        assertNull(d.ringing());
        d.waitMinutes(6);
        assertEquals("Reminder: Call the bank", d.ringing());
        // unanswered, it times out after 5 minutes and snoozes for 5 more
        d.waitMinutes(5);
        assertNull(d.ringing());
        d.waitMinutes(6);
        assertEquals("Reminder: Call the bank", d.ringing());
    }

    @Test
    public void aWeeklyReminderRepeatsAtTheTimeSaid() {
        AppDriver d = begin(new AppDriver());
        ask(d, "remind me every week at 7 pm to put out the bins");
        String stored = events(d).get(0);
        // The weekly reminder starts at today's 19:00 and stores a rule of FREQ=WEEKLY alone.
        assertTrue(stored, stored.startsWith("Reminder|Put out the bins|" + at(0, 19, 0) / 1000) && stored.endsWith("|FREQ=WEEKLY"));
    }

    @Test
    public void whatsOnTomorrowReadsTheDaysEvents() {
        AppDriver d = begin(new AppDriver().withCalendar("event||Dentist|tomorrow 14:00|tomorrow 15:00|check-up|Main Street"));
        ask(d, "remind me tomorrow at 9 am to call the bank");
        d.spoken();
        ask(d, "what's on tomorrow");
        // Two items: the reminder set just before and the Dentist event from the calendar.
        assertTrue(joined(d.spoken()).contains("2 items"));
        assertTrue(shows(d, "At 9:00 AM Call the bank") && shows(d, "At 2:00 PM Dentist"));
    }

    @Test
    public void aWeekdayAlarmIsSetForTheNextWeekdayMorning() {
        AppDriver d = begin(new AppDriver());
        ask(d, "wake me up at 6:30 on weekdays");
        assertTrue(joined(d.spoken()).contains("every week day"));
        String alarm = events(d).get(0);
        assertTrue(alarm, alarm.startsWith("Alarm|Wake up|") && alarm.endsWith("|FREQ=WEEKLY;WKST=SU;BYDAY=MO,TU,WE,TH,FR"));
        // the next 6:30 of a weekday after now is when ReminderReceiver is to ring it
        int days = 0;
        while (at(days, 6, 30) <= System.currentTimeMillis() || at(days, 6, 30) == 0 || isWeekend(days)) days++;
        boolean set = false;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Compared in whole minutes, so an alarm set a few seconds off 6:30 still counts.
            set |= scheduled.getTriggerAtMs() / 60000 == at(days, 6, 30) / 60000;
        }
        assertTrue(set);
    }

    private static boolean isWeekend(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    @Test
    public void alarmsAreListedAndCancelled() {
        AppDriver d = begin(new AppDriver());
        ask(d, "wake me up at 7 am");
        ask(d, "set an alarm for 8 am");
        ask(d, "show my alarms");
        assertTrue(shows(d, "Wake up : ") && shows(d, "Alarm : "));
        // Tapping the "Wake up" row removes that alarm, leaving the 8 am one.
        d.tap("Wake up : ");
        assertEquals(1, events(d).size());
        ask(d, "cancel all alarms");
        assertTrue(events(d).isEmpty());
    }

    @Test
    public void anAlarmSettingChangesWhenTapped() {
        AppDriver d = begin(new AppDriver());
        ask(d, "show alarm settings");
        assertTrue(shows(d, "Vibrate : On"));
        d.tap("Vibrate : On");
        // The tap turns the vibrate state from On to Off in the app's db.
        assertEquals("Off", d.activity.db.getState("AlarmVibrate"));
    }

    @Test
    public void anEventIsCreatedByDialogue() {
        AppDriver d = begin(new AppDriver().withContacts("Bob Smith|555-1234|bob@example.com"));
        // The answers follow the dialogue's questions in order; each ask waits for the spoken
        // prompt before the next answer is given.
        for (String answer : new String[] { "create a meeting", "project review", "done", "Bob Smith", "done", "office", "done",
                "tomorrow at 3 pm", "one hour", "never", "15 minutes", "discuss the budget", "done" }) {
            ask(d, answer);
        }
        assertTrue(joined(d.spoken()).contains("I've added Project review"));
        List<String> stored = events(d);
        assertEquals(1, stored.size());
        // The title and description are stored with a capital first letter, starting tomorrow at
        // 15:00.
        assertTrue(stored.get(0), stored.get(0).startsWith("Project review|Discuss the budget|" + at(1, 15, 0) / 1000));
        Cursor c = d.app.getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"), new String[] { "minutes" }, null, null, null);
        assertTrue(c.moveToFirst());
        // The "15 minutes" answer is stored as a reminder of 15 minutes.
        assertEquals(15, c.getInt(0));
        c.close();
        c = d.app.getContentResolver().query(Uri.parse("content://com.android.calendar/attendees"), new String[] { "attendeeName", "attendeeEmail" }, null, null, null);
        assertTrue(c.moveToFirst());
        // The contact chosen by name is stored as an attendee with the contact's email.
        assertEquals("Bob Smith <bob@example.com>", c.getString(0) + " <" + c.getString(1) + ">");
        c.close();
    }

    @Test
    public void aMeetingIsCancelledAfterAsking() {
        AppDriver d = begin(new AppDriver().withCalendar("event||Team meeting|tomorrow 10:00|tomorrow 11:00"));
        ask(d, "cancel my meeting tomorrow");
        assertTrue(joined(d.spoken()).contains("Do you want to cancel Team meeting"));
        // The event stays until the question is answered "yes".
        assertEquals(1, events(d).size());
        ask(d, "yes");
        assertTrue(events(d).isEmpty());
    }

    @Test
    public void theCalendarAppOpensAtTheDate() {
        AppDriver d = begin(new AppDriver());
        d.intents();
        ask(d, "open my calendar tomorrow");
        boolean opened = false;
        // Dividing by 86,400,000 ms gives whole days since the epoch, so any beginTime that falls
        // on the same day number as tomorrow noon counts.
        for (Intent intent : d.intents()) opened |= intent.getLongExtra("beginTime", 0) / 86400000L == at(1, 12, 0) / 86400000L;
        assertTrue(opened);
    }

    @Test
    public void aCalendarIsIgnoredWhenTapped() {
        AppDriver d = begin(new AppDriver().withCalendar("calendar|Home", "calendar|Work"));
        ask(d, "list my calendars");
        d.tap("Work");
        assertTrue(shows(d, "Work (ignore)"));
        // Ignored calendar ids are kept colon-delimited; Work, the second calendar, gives ":2:".
        assertEquals(":2:", d.activity.db.getState("CalendarsIgnored"));
    }

    // Tapping an ignored calendar again un-ignores it alone; another ignored calendar stays ignored.
    @Test
    public void aCalendarTappedAgainIsNoLongerIgnored() {
        String[] calendars = new String[13];
        // Thirteen calendars, so the ids 3 and 13 are both present and "3" is contained in "13" as
        // text.
        for (int i = 0; i < 13; i++) calendars[i] = "calendar|Calendar " + (i + 1);
        AppDriver d = begin(new AppDriver().withCalendar(calendars));
        ask(d, "list my calendars");
        d.tap("Calendar 3");
        d.tap("Calendar 13");
        assertEquals(":3:13:", d.activity.db.getState("CalendarsIgnored"));
        d.tap("Calendar 3");
        // Removing ":3" from ":3:13:" leaves ":13:", so calendar 13 stays ignored.
        assertEquals(":13:", d.activity.db.getState("CalendarsIgnored"));
    }

    // ---- the date and time rules reminders rest on, and what is said when nothing is found ----

    @Test
    public void reminderTimesAndRepeatsFollowWhatIsSaid() {
        AppDriver d = begin(new AppDriver());
        long before = System.currentTimeMillis();
        ask(d, "remind me in 3 days to water the plants");
        ask(d, "remind me every day at 8 am to take the pills");
        ask(d, "remind me in 4 weeks to renew the lease");
        List<String> all = events(d);
        assertEquals(3, all.size());
        // Field 2 is dtstart in ms; the 3-day reminder is the second by start time and must fall
        // within 120,000 ms of 3 × 86,400,000 ms after the start.
        long in3days = Long.parseLong(all.get(1).split("\\|")[2]);
        assertTrue(Math.abs(in3days - before - 3 * 86400000L) < 120000);
        // The daily 8 am reminder starts soonest, so it comes first in dtstart order and carries
        // FREQ=DAILY.
        assertTrue(all.get(0), all.get(0).startsWith("Reminder|Take the pills|") && all.get(0).endsWith("FREQ=DAILY"));
        long in4weeks = Long.parseLong(all.get(2).split("\\|")[2]);
        // Four weeks is 28 days of 86,400,000 ms each, with the same 2-minute allowance.
        assertTrue(Math.abs(in4weeks - before - 28 * 86400000L) < 120000);
    }

    @Test
    public void anEmptyDayIsSaidToBeFree() {
        AppDriver d = begin(new AppDriver());
        d.spoken();
        ask(d, "what's on tomorrow");
        String said = joined(d.spoken());
        // An empty day gets an answer that neither counts items nor says the request was not
        // understood, yet something is still said.
        assertFalse(said, said.contains("items") || said.contains("don't know"));
        assertFalse(said.isEmpty());
    }
}
