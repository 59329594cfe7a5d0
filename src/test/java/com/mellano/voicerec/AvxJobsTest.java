/*
 * Robolectric tests start the app through an AppDriver and submit jobs to named queues by three
 * routes: the activity's queueJob, the AVXSubsystemMgr singleton, or BackgroundService.queue.
 * After awaitJobs, each test checks one kind of result: the service's spoken text, its job output
 * log, launched intents, queue contents, console rows, or the AVXEvtLo table. Several tests hold
 * or disable a queue before queuing, check that nothing ran or what is waiting, and then release
 * it. BackgroundService statics (serviceJob, queue, settings, db) are read across tests, so each
 * test starts its own driver and works only on the state it sets.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The AVX job engine: message jobs, the scheduler, the ringer check, the receivers and the job console. */
@RunWith(RobolectricTestRunner.class)
public class AvxJobsTest {

    /**
     * Captured when the test instance is built, so restoreClock can put back any default zone a
     * test changed.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    /**
     * Newline-joined, so one contains call or one (?s) regex can search every spoken line at once.
     */
    private static String joined(List<String> texts) {
        return String.join("\n", texts);
    }

    /** A MESSAGES job's lines, all printed (the service's own job log keeps them in order). */
    private static Bundle printLines(String... lines) {
        // Three parallel lists of equal length, one entry per line at the same index;
        // printLines("a", "b") gives textItems [a, b], textType [PRINTLN, PRINTLN] and textColor
        // ["0", "0"].
        Bundle data = new Bundle();
        data.putStringArrayList("textItems", new ArrayList<>(Arrays.asList(lines)));
        ArrayList<String> types = new ArrayList<>(), colors = new ArrayList<>();
        for (String line : lines) {
            types.add("PRINTLN");
            colors.add("0");
        }
        data.putStringArrayList("textType", types);
        data.putStringArrayList("textColor", colors);
        return data;
    }

    private static String serviceLog() {
        // The running service job's output, in which the tests compare indexOf positions to prove
        // the order jobs printed in.
        return BackgroundService.serviceJob.getOutput();
    }

    @Test
    public void autoRequestJobIsAnsweredAsIfSpoken() {
        AppDriver d = new AppDriver().start();
        // The result is discarded so that the next serviceSpoken call returns only what was said
        // in answer to this job.
        d.serviceSpoken();
        d.submitJob("AUTOREQUEST", "ADHOC", "what time is it");
        String said = joined(d.serviceSpoken());
        // With (?s) the dots also match newlines; any digit, colon and two digits passes, such as
        // "3:07".
        assertTrue(said, said.matches("(?s).*\\d:\\d\\d.*"));
        assertTrue(AVXSubsystemMgr.getInstance().getJobsForQueue("ADHOC").isEmpty());
    }

    @Test
    public void autoRequestJobOfAModeAnsweringOnTheScreenIsAnswered() {
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).setFirstName("Ann");
        AppDriver d = new AppDriver().start();
        d.said();
        // Only text the app shows from here on is returned by the next said call, which must be
        // exactly "54".
        d.submitJob("AUTOREQUEST", "ADHOC", "what is 9 times 6");
        assertEquals("54", d.said());
    }

    @Test
    public void requestJobRunsItsLinesAsOneRequest() {
        AppDriver d = new AppDriver().start();
        d.serviceSpoken();
        Bundle data = new Bundle();
        // Two entries under "matches"; a time in the answer shows they were taken together as one
        // request.
        data.putStringArrayList("matches", new ArrayList<>(Arrays.asList("what time", "is it")));
        d.activity.queueJob("ADHOC", "Shortcut", "REQUEST", data);
        d.awaitJobs(300);
        String said = joined(d.serviceSpoken());
        assertTrue(said, said.matches("(?s).*\\d:\\d\\d.*"));
    }

    @Test
    public void messagesJobPrintsItsLines() {
        AppDriver d = new AppDriver().start();
        d.activity.queueJob("ADHOC", "Lines", "MESSAGES", printLines("first line", "second line"));
        d.awaitJobs(300);
        String log = serviceLog();
        // The >= 0 check is needed because a missing first line gives -1, which would be less than
        // any later index; a missing second line gives -1 and fails the comparison.
        assertTrue(log, log.indexOf("first line") >= 0 && log.indexOf("first line") < log.indexOf("second line"));
    }

    // A MESSAGES job whose handler fails still ends, so the queue runs the next job
    @Test
    public void failedMessagesJobLetsTheNextJobRun() {
        AppDriver d = new AppDriver().start();
        Bundle broken = new Bundle();
        // Only textItems is set, with no textType or textColor lists; this is the job whose
        // handler fails.
        broken.putStringArrayList("textItems", new ArrayList<>(Arrays.asList("broken line")));
        d.activity.queueJob("ADHOC", "Broken", "MESSAGES", broken);
        // Queued behind the broken job on the same ADHOC queue, so it prints only if the failed
        // job ends.
        d.activity.queueJob("ADHOC", "Lines", "MESSAGES", printLines("after broken"));
        d.awaitJobs(300);
        assertTrue(serviceLog(), serviceLog().contains("after broken"));
    }

    @Test
    public void reminderJobBringsTheMainScreenUpWithItsExtras() {
        AppDriver d = new AppDriver().start();
        // Clears the intents recorded so far, so the loop below sees only those sent for this job.
        d.intents();
        Bundle data = new Bundle();
        data.putString("ReminderText", "water the plants");
        d.activity.queueJob("REMINDERS:", "Reminder", "REMINDER", data);
        d.awaitJobs(300);
        Intent main = null;
        for (Intent intent : d.intents()) {
            // The last ActivityMain intent wins; if none is found, main stays null and the next
            // line throws, failing the test.
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith(".ActivityMain")) main = intent;
        }
        assertEquals("water the plants", main.getStringExtra("ReminderText"));
        assertTrue(main.getIntExtra("JobNumber", 0) > 0);
    }

    @Test
    public void recurringEventMakesAJobEachTimeTheClockPassesIt() {
        AppDriver d = new AppDriver().start();
        Calendar now = Calendar.getInstance();
        // to midday first, so the event's repeats all fall on one day
        d.moveWallClock((12 * 60 - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) + 24 * 60) % (24 * 60) * 60000L);
        // The waits below show a 2-minute repeat: nothing after one minute, a spoken time at two,
        // and again at four.
        d.addRecurringEvent("Clock", 2, "what time is it");
        d.serviceSpoken();
        d.waitMinutes(1);
        assertEquals("[]", d.serviceSpoken().toString());
        d.waitMinutes(1);
        d.awaitJobs(300);
        String said = joined(d.serviceSpoken());
        assertTrue(said, said.matches("(?s).*\\d:\\d\\d.*"));
        d.waitMinutes(2);
        d.awaitJobs(300);
        said = joined(d.serviceSpoken());
        assertTrue(said, said.matches("(?s).*\\d:\\d\\d.*"));
    }

    @Test
    public void receiversStartAsTheDefaultSubsystemsHaveThem() {
        AppDriver d = new AppDriver().start();
        String report = AVXSubsystemMgr.getInstance().getStatusReport();
        assertTrue(report.contains("Email") && report.contains("FB Birthdays"));
        // a receiver the app does not have ends its job
        assertFalse(report.contains("Xmpp"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, d.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(d.app, EmailCheckReceiver.class)));
    }

    @Test
    public void ringerBackToNormalQueuesTheMessageCheck() {
        AppDriver d = new AppDriver().start();
        // Holding ADHOC keeps the job the ringer queues in the queue, so it can be inspected
        // instead of running at once.
        AVXSubsystemMgr.getInstance().setQueueHeld("ADHOC", true);
        d.ringer("normal");
        List jobs = AVXSubsystemMgr.getInstance().getJobsForQueue("ADHOC");
        // The list is raw, so each entry is cast; the first queued job must be the message check
        // summary.
        assertEquals("MESSAGECHECKSUMMARY", ((AVXJob) jobs.get(0)).getJobName());
    }

    @Test
    public void ringerMutedStopsCarModeWhenSetTo() {
        AppDriver d = new AppDriver().start();
        // Both values are set before the ringer change, because the mute handling reads them when
        // it runs.
        BackgroundService.settings.putValue("StopCarModeOnMute", "Yes");
        BackgroundService.db.saveState("InCarMode", "On");
        d.ringer("silent");
        assertEquals("Off", BackgroundService.db.getState("InCarMode"));
        assertTrue(BackgroundService.settings.getValue("JustMuted", true) != null);
    }

    @Test
    public void consoleListsTheQueuesAndJobsAndShowsATappedJobsLog() {
        AppDriver d = new AppDriver().start();
        // Held so the AUTOREQUEST job stays queued and shows in the console with its state.
        AVXSubsystemMgr.getInstance().setQueueHeld("ADHOC", true);
        d.submitJob("AUTOREQUEST", "ADHOC", "what time is it");
        String rows = joined(d.console());
        // Console rows are columns joined by " | ", such as queue name, job count and state.
        assertTrue(rows, rows.contains("Requests and messages | 1 | Active"));
        assertTrue(rows, rows.contains("Requests | 1 | Held"));
        assertTrue(rows, rows.contains("AUTOREQUEST what time is it | ") && rows.contains(" | Queued | "));
        assertTrue(d.consoleTap("AVXScheduler").contains("AVXScheduler started on"));
    }

    // ------------------------------------------------------------------ the engine's rules

    @Test
    public void queuesRunTheirJobsInPriorityOrder() {
        AppDriver d = new AppDriver().start();
        // Holding REQUESTS keeps both the ADHOC and PRIORITY jobs from printing, as the check
        // after settle shows, so their run order is decided only after release.
        BackgroundService.queue.hold("REQUESTS", true, true);
        d.activity.queueJob("ADHOC", "Low", "MESSAGES", printLines("low priority line"));
        d.activity.queueJob("PRIORITY", "High", "MESSAGES", printLines("high priority line"));
        d.settle();
        assertFalse(serviceLog().contains("priority line"));
        BackgroundService.queue.hold("REQUESTS", false, true);
        d.awaitJobs(300);
        String log = serviceLog();
        // High must print first although it was queued second.
        assertTrue(log, log.indexOf("high priority line") >= 0 && log.indexOf("high priority line") < log.indexOf("low priority line"));
    }

    @Test
    public void aRequeuedJobGoesBeforeTheWaitingOnes() {
        AppDriver d = new AppDriver().start();
        // With ADHOC disabled, both jobs below wait in the queue.
        BackgroundService.queue.setEnabled("ADHOC", false);
        d.activity.queueJob("ADHOC", "First", "MESSAGES", printLines("first queued"));
        // The requeued job is added after the first job, yet it must print before it.
        BackgroundService.queue.requeue("ADHOC", "Retry", "MESSAGES", printLines("retried"), 4);
        BackgroundService.queue.setEnabled("ADHOC", true);
        d.awaitJobs(300);
        String log = serviceLog();
        assertTrue(log, log.indexOf("retried") >= 0 && log.indexOf("retried") < log.indexOf("first queued"));
    }

    @Test
    public void heldJobsWaitAndDiscardedOnesNeverRun() {
        AppDriver d = new AppDriver().start();
        d.serviceSpoken();
        // Holds every queue whose name starts with "SMS:", here both SMS:555 and SMS:777.
        BackgroundService.queue.holdPrefix("SMS:", true);
        d.activity.queueJob("SMS:555", "Kept", "MESSAGES", printLines("kept message"));
        d.activity.queueJob("SMS:777", "Dropped", "MESSAGES", printLines("dropped message"));
        d.awaitJobs(300);
        assertFalse(serviceLog().contains("kept message"));
        // Discarded while still held, so when the prefix is released only the kept job runs.
        BackgroundService.queue.discard("SMS:777", "user");
        BackgroundService.queue.holdPrefix("SMS:", false);
        d.awaitJobs(300);
        assertTrue(serviceLog().contains("kept message"));
        assertFalse(serviceLog().contains("dropped message"));
    }

    @Test
    public void aJobWhoseObjectIsUnknownFailsAndIsLogged() {
        AppDriver d = new AppDriver().start();
        String rc = AVXSubsystemMgr.getInstance().submitJobReturningNumber("ADHOC", "user", "Broken", "AVX", "C",
                "NoSuchObject", "()", "", 5, 5, false, -1, "", "", "F");
        // rc has the form "Jobnumber:<n>"; "Jobnumber:42" gives 42, the EventId of the job's log
        // row.
        int number = Integer.parseInt(rc.substring("Jobnumber:".length()));
        d.awaitJobs(1500);
        AVXQuery query = new AVXQuery(d.service);
        // The job's log row is read straight from the app's database by EventId.
        Cursor row = query.getReadableDatabase().rawQuery("SELECT FinalSts, EventLog FROM AVXEvtLo WHERE EventId = ?",
                new String[] { Integer.toString(number) });
        assertTrue(row.moveToFirst());
        // A failed job's row is expected to carry FinalSts 9 together with "Job failed" in its
        // EventLog.
        assertEquals(9, row.getInt(0));
        assertTrue(row.getString(1), row.getString(1).contains("Job failed"));
        row.close();
        query.close();
    }
}
