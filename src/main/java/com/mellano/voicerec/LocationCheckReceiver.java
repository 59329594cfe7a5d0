package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class LocationCheckReceiver extends BroadcastReceiver {

    static int              seqNum = 1;
    static Hashtable        reminders = new Hashtable();
    static boolean          retryPending = false;
    boolean                 debugLogging;

    static LocationDatabase locationHelper;
    static ReminderDatabase reminderStore;
    static boolean          keepAlive=false,running=false;
    static long             lastCheckTime = 0;

    static long     lastLocationTime = 0;
    static double   lastLatitude = 0;
    static double   lastLongitude = 0;
    static long     lastFixTime = 0;
    static double   averageSpeed = 0;
    static float    movingDirection = -1;
    static boolean  firstFix = false;
    static Location lastLocation = null;
    static boolean  reminderFired = false;
    static boolean  alarmBusy = false;
    private static int alarmRequestCode;

    Context         context;

    /**
     * Limits a proposed poll delay to the range 5000 ms up to minDelay. With minDelay 30000, 2000
     * gives 5000, 12000 stays 12000 and 90000 gives 30000. The floor is checked first, so it wins
     * even when minDelay is below 5000.
     */
    private long clampDelay(long minDelay, long candidate) {
        if (candidate < 5000) { // never use less than 5 second intervals
            return 5000;
        }
        if (candidate >= minDelay) {
            return minDelay;
        }
        return candidate;
    }

    /**
     * Returns true when heading, in degrees, lies in the sector named by the last word of
     * criteria. A negative heading means no direction is known and never matches. The exact
     * boundary values 90, 180 and 270 match none of the strict tests.
     */
    private boolean matchesDirection(String criteria, double heading) {
        boolean result = false;

        if (heading < 0) {
            result = false;
        } else if (criteria.endsWith(" north") && (heading < 90 || heading > 270)) {
            result = true;
        } else if (criteria.endsWith(" south") && (heading > 90 && heading < 270)) {
            result = true;
        } else if (criteria.endsWith(" east") && heading < 180) {
            result = true;
        } else if (criteria.endsWith(" west") && heading > 180) {
            result = true;
        } else if (criteria.endsWith(" northeast") && (heading < 90)) {
            result = true;
        } else if (criteria.endsWith(" southeast") && (heading > 90 && heading < 180)) {
            result = true;
        } else if (criteria.endsWith(" southwest") && (heading > 180 && heading < 270)) {
            result = true;
        } else if (criteria.endsWith(" northwest") && (heading > 270)) {
            result = true;
        }

        return result;
    }

    /**
     * Returns true when there is no window or the spoken time cannot be parsed. Otherwise it
     * returns true only if the current time is after or before today's cutoff, as the first word
     * "after" or "before" says.
     */
    final boolean isInTimeWindow(String timeWindow) {
        boolean result = true;
        int i;
        Date cutoffTime;
        String spokenTime;

        if (timeWindow!=null) {
            // Drops the first word ("after" or "before") and normalizes the remaining spoken time.
            spokenTime=CalendarMode.normalizeSpeechTime(timeWindow.substring(timeWindow.indexOf(" ") + 1));

            cutoffTime = new Date();
            try {
                i = spokenTime.lastIndexOf(" ");
                // For a time ending in an am/pm style suffix, only the numeric part before the
                // last space is parsed. For example "7:30 pm" gives 730.
                if (i > 0 && spokenTime.endsWith("m")) {
                    i = Integer.parseInt(spokenTime.substring(0,i).replace(" ", "").replace(":", ""));
                } else {
                    i=Integer.parseInt(spokenTime.replace(" ", "").replace(":", ""));
                }
                // A bare hour such as 7 becomes 700 so that i/100 is the hour and i%100 the
                // minutes. Values from 20 to 99 are left as they are and read as minutes of hour
                // 0.
                if (i<20) {
                    i=i*100;
                }
                cutoffTime.setHours(i/100);
                cutoffTime.setMinutes(i%100);
                // 12 am means midnight, so the hour becomes 0. 12 pm keeps hour 12 because the pm
                // shift below only applies when the hour is under 12.
                if (i/100==12 && spokenTime.endsWith("am")) {
                    cutoffTime.setHours(0);
                };
                if (spokenTime.endsWith("pm") && i/100<12) {
                    cutoffTime.setHours((i/100)+12);
                }
                // A "zm" suffix is shifted by the local timezone offset in minutes, turning a
                // zone-fixed time into local time.
                if (spokenTime.endsWith("zm")) {
                    cutoffTime.setMinutes(cutoffTime.getMinutes()-cutoffTime.getTimezoneOffset());
                }
            } catch (Exception ee) {
                return result;
            }

            result = false;
            Date date=new Date();
            if ((timeWindow.startsWith("after") && date.after(cutoffTime)) || (timeWindow.startsWith("before") && date.before(cutoffTime))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Delivers one reminder. recipients[0] is the id, [1] the job, starting with "CMD" for
     * commands, [2] the kind ("leave", "arrive at", "go past..."), [3] a relative delay and [8] a
     * status flag. A pending delay is first turned into a timed alarm instead of firing now. A
     * disabled command reminder is dropped because commands have no "close to" stage.
     */
    public void fireReminder (RecordInfo evt) {
        Bundle mailInfo;
        boolean done=false;

        if ((evt.recipients[1].startsWith("CMD") && !evt.enabled) || (evt.recipients[3] != null && scheduleTimeAlarm(evt)) ) {
            return;
        }
        log("LocationCheckReceiver issueReminder:" + evt.recipients[0] + ":" + evt.recipients[1]);

        // obtain a wakelock to prevent CPU from going to sleep while we process the alarm
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl=null;
        if (pm!=null) {
            wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        }
        if (wl!=null) {
            wl.acquire();
        }

        // The wake lock acquired above must be released at the end of this method, so no return
        // may be placed after this point.
        BulletProofDatabase helper=new BulletProofDatabase(context);

        String notifyCommands=helper.readState("NotifyLocationCommands",true);

        // With location command notifications off or unset, a command reminder runs its command
        // directly instead of being queued as a notification.
        if ((notifyCommands==null || notifyCommands.equals("Off")) && evt.recipients[1].startsWith("CMD")) {
            // Launch the command directly
            // make sure there is a background service handle so we can communicate with it
            if (BackgroundService.handler==null || BackgroundService.instance==null) {
                context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));

                // wait for up to 5 seconds for background service to start
                try {
                    Thread.sleep(5000);
                } catch (Exception ee) {
                }
            }

            int retryCt=0;
            // The command text is everything after the first ':' of the job name.
            String commandToRun=evt.recipients[1].substring(evt.recipients[1].indexOf(":") + 1);

            // now wait for possible locks associated with background service to complete running
            while (retryCt++<100) {
                if (BackgroundService.handler != null) {
                    // commandRunning is set before runCommands and cleared again only when the
                    // command did not run.
                    BackgroundService.instance.commandRunning = true;

                    ArrayList<String> interestTerms = new ArrayList<String>();
                    interestTerms.add(commandToRun);

                    if (BackgroundService.instance.runCommands(interestTerms)) {
                        // command was able to run - update the reminder status if it is flagged "A"
                        done=true;
                        // A reminder flagged "A" is marked "C" once its command has run.
                        if (evt.recipients[8].equals("A")) {
                            reminderStore.updateReminder(evt.recipients[0], null, null, null, null, null, null, null, "C");
                        }
                    } else {
                        BackgroundService.instance.commandRunning = false;
                    }
                    break;
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception ee) {
                }
            }

        }
        if (!done) {
            // the command was not run, so enqueue the reminder with the background service
            mailInfo = new Bundle();

            // The sequence number is persisted so that job numbers keep increasing across process
            // restarts. A stored 0 is treated as unset and becomes 1.
            seqNum = helper.getInt("locSeqNum");
            if (seqNum == 0) {
                seqNum = 1;
            }

            mailInfo.putInt("LOCseqNum", seqNum++);

            helper.setInt("locSeqNum", seqNum);

            mailInfo.putInt("LOCReminder", Integer.parseInt(evt.recipients[0]));

            if (evt.enabled) {
                mailInfo.putString("LOCReminderType", "final");
                // The status flag "E" gives the reminder an expiry time. The detection loop uses
                // it to reset or close the reminder once it passes.
                if (evt.recipients[8].equals("E")) {
                    // valid for only 5 minutes for "go past", otherwise 2 hours
                    if (evt.recipients[2].startsWith("go past")) {
                        evt.timestamp = System.currentTimeMillis() + (1000L *60*5);
                    } else {
                        evt.timestamp = System.currentTimeMillis() + (1000L * 60 * 60 * 2);
                    }
                }
            } else {
                // Setting done here suppresses the enqueue below, so a "close" notice for a
                // command reminder is skipped.
                if (evt.recipients[1].startsWith("CMD")) {
                    done = true; // no "close to" on COMMAND reminders
                }
                mailInfo.putString("LOCReminderType", "close");
            }

            if (!done) {
                mailInfo.putString("queue", "REMINDERS:LOC");
                mailInfo.putString("jobName", evt.recipients[1]);

                int retryCt=0;
                // As above, this waits up to about 100 seconds for the service. If the service
                // never appears, the reminder is dropped.
                while (retryCt++<100) {
                    if (BackgroundService.handler != null) {
                        BackgroundService.jobQueue.enqueue(mailInfo.getString("queue"), mailInfo.getString("jobName"), "REMINDER:LOC", mailInfo);
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (Exception ee) {
                    }
                }
            }
        }

        if (wl!=null) {
            try {
                wl.release();
            } catch (Exception ee) {};
        }

    }

    /**
     * Fires a reminder whose timer alarm has expired, taken from the cache or else from the
     * reminder store. The delay field is cleared first, otherwise fireReminder would schedule
     * the alarm again.
     */
    public void fireReminderById(String recordId) {
        RecordInfo evt;

        evt = (RecordInfo) reminders.get(recordId);
        if (evt==null) {
            if (reminderStore==null) {
                reminderStore = new ReminderDatabase(context);
            }
            for (String[] alarm : (ArrayList<String[]>) reminderStore.getActiveReminders()) {
                if (recordId.equals(alarm[0])) {
                    evt = new RecordInfo(alarm[0]);
                    evt.recipients = alarm;
                    evt.enabled = true;  // the delay runs from the reminder's own firing
                    reminders.put(alarm[0], evt);
                    break;
                }
            }
        }
        if (evt!=null) {
            evt.recipients[3] = null;  // clear the time window so we fire the reminder now
            fireReminder(evt);
        }


    }


    public void log(String msg) {
        if (debugLogging) {
            if (BackgroundService.instance != null) {
                BackgroundService.instance.logMessage("LOC:" + msg);
            } else {
                Log.d("bullet", msg);
            }
        }
    }

    /**
     * Parses a delay such as "10 minute" or "2 hour" and sets a wakeup broadcast to this receiver
     * that carries the reminder id. "10 minute" gives 600000 ms. Returns false, leaving the caller
     * to fire immediately, when there is no unit word. The alarm is set through the receiver's
     * context.
     */
    public boolean scheduleTimeAlarm(RecordInfo info) {
        Intent serviceReset;
        long failoverTime;

        String departTime = info.recipients[3];


        if (departTime.contains("second") || departTime.contains("minute") || departTime.contains("hour")) {
            serviceReset = new Intent(context, LocationCheckReceiver.class);

            Bundle b=new Bundle();
            b.putString("locReminderRecNum",info.recipients[0]);
            serviceReset.putExtras(b);

            failoverTime = Long.parseLong(departTime.substring(0, departTime.indexOf(" ")));
            if (departTime.contains("minute")) {
                failoverTime = failoverTime * 60;
            }
            if (departTime.contains("hour")) {
                failoverTime = failoverTime * 3600;
            }
            failoverTime = failoverTime * 1000;
            // Each alarm gets a new request code so that concurrent timed reminders do not replace
            // each other's PendingIntent.
            PendingIntent svcPendingIntent = PendingIntent.getBroadcast(context, ++alarmRequestCode, serviceReset, PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+failoverTime, svcPendingIntent); // Time is from NOW

            return true;
        }

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;

        // check to see if this was entered for the specific purpose of running the reminder on a timer
        Bundle b=intent.getExtras();
        // Timer-triggered broadcasts carry a reminder id and bypass the polling logic entirely.
        if (b!=null) {
            final String recordNum=b.getString("locReminderRecNum");
            if (recordNum!=null && !recordNum.equals("")) {
                new Thread(new Runnable() {
                    public void run() {
                        fireReminderById(recordNum);
                    }
                }).start();

                return;
            }
        }

        // protect against two ticks of the same alarm being enqueued at the same time....
        if (running && alarmBusy) {
            alarmBusy=false;
            return;
        }

        alarmBusy=true;
        running=true;

        BulletProofDatabase helper=new BulletProofDatabase(context);
        debugLogging=helper.loadDebugFlag();

        new Thread(new Runnable() {
            public void run() {
                boolean                 gpsDelayNeeded = false;
                boolean                 allowGpsToggle = true;
                boolean                 gpsToggledOn = false;
                int                     minimumInterval;

                // Throttling applies only after the first pass. The minimum gap is 19 minutes at
                // night, 4 minutes from 5:00 to 22:59, and 2 minutes above 4 m/s.
                if (lastCheckTime>0) {
                    Date d2=new Date();
                    int hours=d2.getHours();
                    minimumInterval=19; // from 11pm to 5am the poll interval is 19 minutes
                    if (hours>=5 && hours<=22) {
                        minimumInterval=4;
                    }
                    if (averageSpeed>4) {
                        minimumInterval=2;
                    }
                    // if the previous pass did not enable keepAlive, we do not run again until the minimum interval has passed
                    if (!reminderFired && !firstFix && !keepAlive && System.currentTimeMillis()-lastCheckTime<minimumInterval*60000) {
                        running=false;
                        return;
                    }
                    reminderFired=false;
                }
                log("Receiver started");

                // first time through?  If so, create helper class instances
                if (locationHelper==null) {
                    locationHelper=new LocationDatabase(context);
                }
                if (reminderStore==null) {
                    reminderStore = new ReminderDatabase(context);
                }
                // On the first pass, locations up to 4 minutes old are accepted.
                if (lastLocationTime==0) {
                    lastLocationTime = System.currentTimeMillis()- 240 * 1000;
                }

                // Each loop is one poll. It repeats without waiting for the alarm while keepAlive
                // is set, that is while the device is approaching a target.
                while (true) {
                    long  minDelay=30000; // default sleep/collect interval

                    // go through all defined reminders and see if we have reached their location
                    ArrayList<String[]> activeReminders = null;

                    activeReminders = reminderStore.getActiveReminders();
                    if (activeReminders.size()==0) {
                        log("No reminders active");
                        running=false;
                        if (BackgroundService.instance!=null) {
                            BackgroundService.instance.stopLocationChecks();
                        }
                        break;// don't wake up the gps if no reminders are active
                    }

                    lastCheckTime=System.currentTimeMillis();

                    // location could be null here
                    Location location=null;
                    location = locationHelper.requestLocation(30, 500, lastLocationTime);
                    lastLocationTime = System.currentTimeMillis();

                    // Without a fix, the motion state is reset. Expired "leave" reminders are
                    // closed, and disabled "arrive at" reminders that were still active are fired
                    // again.
                    if (location==null) {
                        log("No location determined");
                        lastLatitude = 0;
                        lastLongitude = 0;
                        firstFix = false;
                        averageSpeed = 0;
                        movingDirection = -1;
                        for (String[] alarm : activeReminders) {
                            RecordInfo evt = (RecordInfo) reminders.get(alarm[0]);
                            if (evt != null && evt.timestamp > 0 && evt.timestamp < System.currentTimeMillis()) {
                                if (alarm[2].equals("leave")) {
                                    evt.enabled = false;
                                    evt.active = false;
                                    evt.timestamp=0;
                                }
                            }
                            // if the reminder was deactivated while we were close to the destination, turn it on again
                            if (evt!=null && !evt.enabled && alarm[2].equals("arrive at") && evt.active==true) {
                                evt.enabled=true;
                                fireReminder(evt);
                            }
                        }
                    }

                    // Only a fix newer than the last one is processed, so the speed divisor diff
                    // is at least 1 ms of change. It can still round to 0 s when the fixes are
                    // less than a second apart.
                    if (location!=null && location.getTime()>lastFixTime) {
                        if (lastLocation==null) {
                            firstFix=true;
                        } else {
                            firstFix=false;
                        }

                        // A non-zero latitude means a previous fix exists (it is reset to 0 when
                        // no fix is found).
                        if (lastLatitude!=0 && location.getTime()>lastFixTime) {
                            float dist=locationHelper.distanceFromPoint(location,lastLatitude,lastLongitude);
                            long diff=(location.getTime()-lastFixTime)/1000;
                            // For example, 600 m over 60 s gives 10 m/s.
                            averageSpeed=dist/diff; // meters per second

                            log("timeDiff " + Long.toString(diff));
                            log("distanceFromLastReading " + Float.toString(dist));

                           // if you're moving at all, direction is available
                            if (averageSpeed > .5) {
                                movingDirection = locationHelper.bearingToPoint(location,lastLatitude,lastLongitude);
                            } else {
                                movingDirection = -1;
                            }

                            log("lastAverageSpeed " + Double.toString(averageSpeed));
                            log("lastMovingDirection " + Double.toString(movingDirection));

                        }

                        lastLatitude=location.getLatitude();
                        lastLongitude=location.getLongitude();
                        lastFixTime=location.getTime();

                        // keepAlive is recomputed from scratch for every fresh fix.
                        keepAlive = false;

                        for (String[] alarm:activeReminders) {
                            if (isInTimeWindow(alarm[4])) {
                                float distanceFromTarget = locationHelper.distanceFromPoint(location, Double.parseDouble(alarm[5]), Double.parseDouble(alarm[6]));

                                // accuracy adjustment
                                distanceFromTarget = distanceFromTarget - Math.abs(location.getAccuracy());  // get rid of random errors in calculation
                                if (distanceFromTarget < 0) {
                                    distanceFromTarget = 1;
                                }

                                RecordInfo evt = (RecordInfo) reminders.get(alarm[0]);
                                if (evt == null) {
                                    // didn't find it in the table - create a new one
                                    evt = new RecordInfo(alarm[0]);
                                    evt.recipients = alarm;
                                    reminders.put(alarm[0], evt);
                                } else {
                                    // The expiry set in fireReminder only acts when no relative
                                    // delay is pending. Resetting sets reminderFired so that the
                                    // next alarm tick skips the throttle.
                                    if (evt!=null && evt.timestamp > 0 && evt.timestamp < System.currentTimeMillis() && alarm[3] == null) {
                                        // reminder has not been ack'd and the reminder period has expired
                                        if (alarm[2].equals("leave") && distanceFromTarget < 200) {
                                            evt.enabled = false;
                                            evt.active = false;
                                            evt.timestamp=0;
                                            reminderFired = true; // re-enable the allowable window
                                        }
                                        if (alarm[2].equals("arrive at") && distanceFromTarget > 800) {
                                            // if we drove away from an arrive at reminder, ack the reminder
                                            evt.enabled = false;
                                            evt.active = false;
                                            evt.timestamp=0;
                                            reminderFired = true; // re-enable the allowable window
                                        }
                                        if (alarm[2].startsWith("go past")) {
                                            // put the reminder back into a dormant state until user comes close to it
                                            evt.enabled = false;
                                            evt.active = false;
                                            evt.timestamp=0;
                                            reminderFired = true; // re-enable the allowable window
                                        }
                                    }

                                }

                                log("check '" + alarm[1] + "' distance:" + Float.toString(distanceFromTarget) + " lastDistance:" + Float.toString(evt.accuracy) + " evt.lastAverageSpeed:" + Double.toString(evt.distance) +
                                        " lastAverageSpeed:" + Double.toString(averageSpeed));

                                // if we have a fix on the location of the reminder, then start calculating it

                                if (!evt.enabled) {
                                    if (alarm[2].equals("leave") && evt.accuracy>0 && evt.accuracy < distanceFromTarget && evt.accuracy<10000) {

                                        // Drive away alarm - if movement is more than the initial accuracy, fire the alarm
                                        if (distanceFromTarget>300 && distanceFromTarget-evt.accuracy<10000) {
                                            evt.enabled=true;
                                            // if we have left the location, start the alarm going again
                                            fireReminder(evt);
                                        }
                                    } else if (alarm[2].equals("arrive at") && evt.accuracy > 1) {
                                        if (distanceFromTarget < 200) {
                                            if (evt.active || (evt.accuracy > 200 && evt.distance>.5)) {
                                                // fire reminder if the object was tracking towards us already
                                                if (evt.accuracy > distanceFromTarget) {
                                                    evt.enabled = true;
                                                    evt.active = true;
                                                    fireReminder(evt);
                                                }
                                            }
                                        } else if (distanceFromTarget < 1600) { // 1600 is 1 mile
                                            if (averageSpeed > 0.5) {
                                                keepAlive = true;
                                                if (!evt.active) {
                                                    if (evt.accuracy > distanceFromTarget) {
                                                        evt.active=true;
                                                        fireReminder(evt);
                                                    }
                                                }
                                                minDelay = clampDelay(minDelay, 5000);
                                                gpsDelayNeeded = true;
                                            }
                                        } else if (distanceFromTarget < 5000) { // 5000 is roughly 3 miles
                                            // if moving, base the delay on the current speed
                                            if (averageSpeed > .5) {
                                                keepAlive = true;
                                                // The delay scales as 810000/speed. At 27 m/s it is
                                                // 30000 ms, and faster speeds shorten it down to the
                                                // 5 s floor.
                                                minDelay = clampDelay(minDelay, (long) (810000.0 / averageSpeed));
                                                evt.active = false;
                                            }
                                        } else {
                                            evt.active=false;
                                        }
                                    } else if (alarm[2].startsWith("go past") && evt.accuracy>0) {
                                        // we can always do a go past if we are within 300 meters of the reminder location and direction of travel matches parameters
                                        if (distanceFromTarget<300) {
                                            if (evt.active || (evt.distance>0.5)) {
                                                if (alarm[2].equals("go past") || matchesDirection(alarm[2], movingDirection)) {
                                                    evt.enabled = true;
                                                    fireReminder(evt);
                                                }
                                            }
                                        } else if (distanceFromTarget < 1600) { // 1600 is 1 mile
                                            if (averageSpeed>0.5) {
                                                // The distance to the checkpoint has grown since the
                                                // last fix, which means the target has been passed.
                                                if (evt.accuracy < distanceFromTarget) { // distance to the checkpoint is increasing
                                                    // see if heading matches parameters (in case direction is specified)
                                                    if (alarm[2].equals("go past") || matchesDirection(alarm[2], movingDirection)) {
                                                        evt.enabled = true;
                                                        fireReminder(evt);
                                                    }
                                                } else {
                                                    keepAlive = true;
                                                    if (!evt.active) {
                                                        evt.active=true;
                                                        fireReminder(evt);
                                                    }
                                                    minDelay = clampDelay(minDelay, 5000);
                                                    gpsDelayNeeded = true;
                                                }
                                            }
                                        } else if (distanceFromTarget < 5000) { // 5000 is roughly 3 miles
                                            // if moving, base the delay on the current speed
                                            if (averageSpeed > .5) {
                                                keepAlive = true;
                                                minDelay = clampDelay(minDelay, (long) (810000.0 / averageSpeed));
                                                evt.active=false;
                                            }
                                        } else {
                                            evt.active=false;
                                        }
                                    }

                                }

                            //  the evt variable can remember information about the reminder without everything else disappearing
                                if (evt.accuracy == 0 || Math.abs(evt.accuracy - distanceFromTarget) > 100) {
                                    evt.accuracy = distanceFromTarget;
                                }
                                evt.distance = averageSpeed;
                            }
                        }
                    } else if (location!=null) {
                        log("Location was the same as the last one reported");
                    }

                    // handle a pending retry cycle
                    if (retryPending) {
                        retryPending=false;

                        try {
                            Thread.sleep(1L*60*1000);
                        } catch (Exception ee) {
                        }

                        for (String[] alarm:activeReminders) {
                            if (isInTimeWindow(alarm[4])) {
                                RecordInfo evt = null;

                                evt = (RecordInfo) reminders.get(alarm[0]);
                                if (evt==null) {
                                    evt=new RecordInfo(alarm[0]);
                                    evt.recipients = alarm;
                                    reminders.put(alarm[0], evt);
                                }
                                evt.active=true;
                                fireReminder(evt);
                            }
                        }
                        try {
                            Thread.sleep(30000);
                        } catch (Exception ee) {
                        }
                        for (String[] alarm:activeReminders) {
                            if (isInTimeWindow(alarm[4])) {
                                RecordInfo evt = null;

                                evt = (RecordInfo) reminders.get(alarm[0]);
                                if (evt==null) {
                                    evt=new RecordInfo(alarm[0]);
                                    evt.recipients = alarm;
                                    reminders.put(alarm[0], evt);
                                }
                                evt.enabled=true;
                                fireReminder(evt);
                            }
                        }
                    }

                    if (keepAlive && averageSpeed < 0.5) {
                        // we're not moving....  wait until next time to do anything
                        keepAlive = false;
                    }
                    lastLocation = location;


                    // Polling continues inside this thread under the service wake lock, with a 5
                    // to 30 s wait.
                    if (keepAlive) {
                        alarmBusy=true;
                        if (BackgroundService.instance!=null) {
                            BackgroundService.instance.acquireWakeLock();
                        }

                        // do a deeper wait cycle, waiting between 5 and 30 seconds before the next location fix
                        if (minDelay<5000) {
                            minDelay=5000;
                        }
                        if (minDelay > 30000) {
                            minDelay = 30000;
                        }

                        try {
                            Thread.sleep(minDelay);
                        } catch (Exception ee) {
                        }

                        // don't do simple polled GPS toggle multiple times!
                        if (gpsDelayNeeded && allowGpsToggle) {
                            allowGpsToggle = false;
                            if (!locationHelper.isGpsEnabled()) {
                                gpsToggledOn = true;
                                locationHelper.toggleGps(true);
                            }
                        }
                        alarmBusy=true;
                       // loop back to the top and collect another location fix.....
                        continue;
                    }

                    // idle - turn the GPS back off if we turned it on
                    if (gpsToggledOn) {
                        locationHelper.toggleGps(false);
                    }
                    if (BackgroundService.instance!=null) {
                        BackgroundService.instance.releaseWakeLock();
                    }
                    running=false;

                    break;
                }
            }
        }).start();
    }
}
