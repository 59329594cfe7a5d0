package com.mellano.voicerec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellano.voicerec.full.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs the app under Robolectric as Android would, for the start (Start) and the tests: the system
 * creates BackgroundService when it is bound, then full.MainActivity is created, started and
 * resumed, and its own code binds the service. A spoken request is handed to the activity's
 * RecognitionListener as the speech recognizer's result.
 */
public class AppDriver {

    public final Application app;
    public BackgroundService service;
    public MediaPlaybackService music;
    public MainActivity activity;
    /** The Insteon hub stand-in on this machine (127.0.0.1, its port()), filled from start.data's insteon.txt. */
    public com.mellano.standin.InsteonHub hub;
    /** The chat (XMPP) server stand-in on this machine (127.0.0.1, its port()), users from start.data's xmpp.txt. */
    public com.mellano.standin.XmppServer xmpp;
    /** The Google+ gateway module's service stand-in (bound as com.mellano.gateway.PLUS), filled from start.data's plus.txt. */
    public com.mellano.standin.PlusGateway plus;
    private ActivityController<MainActivity> controller;
    private int spokenSeen;

    public AppDriver() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the service and the activity and waits until the voice modes are loaded. */
    public AppDriver start() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        if (zone.getID().endsWith(WALL_CLOCK)) java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone.getID().substring(0, zone.getID().length() - WALL_CLOCK.length())));
        // A new app process: the readiness flags of an app started before in this JVM are clear
        BackgroundService.voiceReady = BackgroundService.startupComplete = ActivityMain.serviceConnected = ActivityMain.commandsLoaded = false;
        BackgroundService.listening = false;
        RecognizerManager.recognition = null;
        // and the widget's statics (its screen receiver, refresh loop and settings) are new
        EVAWidget.screenReceiver = null;
        EVAWidget.firstTime = false;
        EVAWidget.lastUpdateTime = 0;
        EVAWidget.currentState = null;
        // and the location checks' state (their reminders, the last fix and check, their databases) is new
        LocationCheckReceiver.reminders.clear();
        LocationCheckReceiver.running = LocationCheckReceiver.alarmBusy = LocationCheckReceiver.keepAlive = LocationCheckReceiver.firstFix = false;
        LocationCheckReceiver.lastCheckTime = LocationCheckReceiver.lastLocationTime = LocationCheckReceiver.lastFixTime = 0;
        LocationCheckReceiver.lastLatitude = LocationCheckReceiver.lastLongitude = LocationCheckReceiver.averageSpeed = 0;
        LocationCheckReceiver.lastLocation = null;
        LocationCheckReceiver.reminderStore = null;
        LocationCheckReceiver.locationHelper = null;
        startContacts();
        Robolectric.setupContentProvider(com.mellano.standin.SmsProvider.class, com.mellano.standin.SmsProvider.SMS_AUTHORITY);
        Robolectric.setupContentProvider(com.mellano.standin.SmsProvider.class, com.mellano.standin.SmsProvider.MMS_AUTHORITY);
        startCalendar();
        startExchange();
        startMms();
        startMusic();
        startApps();
        startBookmarks();
        startMail();
        startHub();
        // the phone's proximity (near/far, 5 cm range), orientation and motion sensors
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        for (int type : new int[] { android.hardware.Sensor.TYPE_PROXIMITY, android.hardware.Sensor.TYPE_ORIENTATION, android.hardware.Sensor.TYPE_ACCELEROMETER }) {
            android.hardware.Sensor sensor = org.robolectric.shadows.ShadowSensor.newInstance(type);
            shadowOf(sensor).setMaximumRange(type == android.hardware.Sensor.TYPE_PROXIMITY ? 5f : 360f);
            shadowOf(sensors).addSensor(sensor);
        }
        // the phone has NFC
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        startXmpp();
        startPlus();
        startWebServices();
        startFacebook();
        startTwitter();
        playRecordings();
        ServiceController<BackgroundService> serviceController = Robolectric.buildService(BackgroundService.class).create();
        service = serviceController.get();
        // The speech engine reports it is ready, as Android's does once the service has bound it
        shadowOf(serviceTts()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        Intent bindIntent = new Intent(app, BackgroundService.class);
        IBinder binder = service.onBind(bindIntent);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), binder);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> BackgroundService.voiceReady && ActivityMain.serviceConnected && BackgroundService.recognizer.ready
                && ActivityMain.commandsLoaded, 120000);
        settle();
        return this;
    }

    private final List<String> contactLines = new ArrayList<>();

    /** Contacts ("name|phones|emails|groups", or "account <address>") to load at start(), after contacts.txt. */
    public AppDriver withContacts(String... lines) {
        for (String line : lines) contactLines.add(line);
        return this;
    }

    /** Registers the contacts provider stand-in and fills it from start.data's contacts.txt and withContacts. */
    private void startContacts() {
        Robolectric.setupContentProvider(com.mellano.standin.ContactsProvider.class, com.mellano.standin.ContactsProvider.AUTHORITY);
        List<String> accounts = new ArrayList<>();
        try {
            accounts.addAll(com.mellano.standin.ContactsFile.load(app, com.mellano.standin.ContactsFile.startFile()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (String line : contactLines) {
            if (line.startsWith("account ")) accounts.add(line.substring(8).trim());
            else com.mellano.standin.ContactsFile.add(app, line);
        }
        if (accounts.isEmpty()) return;
        org.robolectric.shadows.ShadowAccountManager accountManager = shadowOf(android.accounts.AccountManager.get(app));
        accountManager.addAuthenticator("com.google");
        for (String name : accounts) accountManager.addAccount(new android.accounts.Account(name, "com.google"));
    }


    private final List<String> calendarLines = new ArrayList<>();

    /** Calendars and events (calendar.txt lines) to load at start(), after calendar.txt. */
    public AppDriver withCalendar(String... lines) {
        for (String line : lines) calendarLines.add(line);
        return this;
    }

    private final List<String> exchangeLines = new ArrayList<>();
    /** The Exchange server stand-in, when exchange.txt or withExchange gave it something to hold. */
    public com.mellano.standin.ExchangeServer exchange;
    private static com.mellano.standin.ExchangeServer lastExchange;

    /** Exchange accounts, calendars, events and mail (exchange.txt lines) to load at start(), after exchange.txt. */
    public AppDriver withExchange(String... lines) {
        for (String line : lines) exchangeLines.add(line);
        return this;
    }

    /**
     * What the Exchange stand-in holds, one row an item: "folder|title|start|end|location|attendees"
     * for an appointment (times yyyy-MM-dd HH:mm on the device's clock, "repeats" after a repeating
     * one), "folder|from|subject|read or unread" for a mail, "Sent Items|from -> to,..., cc copy,...|subject|body"
     * (lines joined by " / ", then " [attached name]" for each attachment) for one sent; none without the stand-in.
     */
    public List<String> exchangeItems() {
        List<String> rows = new ArrayList<>();
        if (exchange == null) return rows;
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
        synchronized (exchange) {
            for (com.mellano.standin.ExchangeServer.Folder folder : exchange.folders)
                for (com.mellano.standin.ExchangeServer.Item item : exchange.itemsIn(folder.name)) {
                    if (item.kind.equals("Message") && folder.name.equals("Sent Items")) {
                        StringBuilder row = new StringBuilder(folder.name + "|" + item.fromAddress + " -> " + String.join(",", item.to));
                        for (String cc : item.cc) row.append(", cc ").append(cc);
                        row.append("|").append(item.subject).append("|").append(item.body.replace("\n", " / "));
                        for (com.mellano.standin.ExchangeServer.Attachment attachment : item.attachments) row.append(" [attached ").append(attachment.name).append("]");
                        rows.add(row.toString());
                    }
                    else if (item.kind.equals("Message")) rows.add(folder.name + "|" + item.fromAddress + "|" + item.subject + "|" + (item.read ? "read" : "unread"));
                    else rows.add(folder.name + "|" + item.subject + "|" + format.format(new java.util.Date(item.start)) + "|" + format.format(new java.util.Date(item.end))
                            + "|" + (item.location == null ? "" : item.location) + "|" + String.join(",", item.attendees) + (item.recurrence != null ? "|repeats" : ""));
                }
        }
        return rows;
    }

    /**
     * Starts the Exchange server stand-in when start.data's exchange.txt or withExchange fill it; each
     * account line becomes an Exchange account of the app (as its email setup stores one, the calendar
     * and mail read "On") whose server is the stand-in.
     */
    private void startExchange() {
        java.io.File file = com.mellano.standin.ExchangeServer.startFile();
        if (lastExchange != null) lastExchange.stop();
        lastExchange = null;
        if (exchangeLines.isEmpty() && (file == null || !file.exists())) return;
        try {
            exchange = lastExchange = new com.mellano.standin.ExchangeServer().load(file, exchangeLines).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        EmailAccountDb accounts = new EmailAccountDb(app);
        for (String[] a : exchange.accounts)
            accounts.insertAccount(a[0], a[1], a[2], "EXCHANGE", a[1], exchange.host(), "", "", "Exchange", "", "", "",
                    "NotifyPrompt", "No", "No", "Yes", "On", "15", a[0], "");
        accounts.syncAccounts();
    }

    /** The carrier's MMS centre stand-in, which the current APN's mmsc names. */
    public com.mellano.standin.MmsCentre mmsCentre;
    private static com.mellano.standin.MmsCentre lastMmsCentre;

    /** Registers the APN table stand-in with the carrier's APN, whose MMS centre is the stand-in started here. */
    private void startMms() {
        if (lastMmsCentre != null) lastMmsCentre.stop();
        try {
            mmsCentre = lastMmsCentre = new com.mellano.standin.MmsCentre().start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(com.mellano.standin.ApnProvider.class, com.mellano.standin.ApnProvider.AUTHORITY);
        com.mellano.standin.ApnProvider.add(app, "Carrier", "carrier.mms", "default,supl,mms", mmsCentre.url(), "", "");
    }

    /** A mail from the address arrives now in the Exchange stand-in's Inbox. */
    public void exchangeMailFrom(String from, String subject, String body) {
        exchange.deliver(from, subject, body);
    }

    /** Registers the calendar provider stand-in and fills it from start.data's calendar.txt and withCalendar. */
    private void startCalendar() {
        Robolectric.setupContentProvider(com.mellano.standin.CalendarProvider.class, com.mellano.standin.CalendarProvider.AUTHORITY);
        try {
            com.mellano.standin.CalendarFile.load(app, com.mellano.standin.CalendarFile.startFile(), calendarLines);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final List<String> musicLines = new ArrayList<>();

    /** Tracks and playlists (music.txt lines) to load at start(), after music.txt. */
    public AppDriver withMusic(String... lines) {
        for (String line : lines) musicLines.add(line);
        return this;
    }

    /**
     * Registers the media store stand-in and fills it from start.data's music.txt and withMusic; the
     * device's media player knows each track's length. The system runs the app's own music service
     * (MediaPlaybackService, process ":music") when the app binds it by its action.
     */
    private void startMusic() {
        Robolectric.setupContentProvider(com.mellano.standin.MediaProvider.class, com.mellano.standin.MediaProvider.AUTHORITY);
        try {
            com.mellano.standin.MusicFile.load(app, com.mellano.standin.MusicFile.startFile(), musicLines);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        android.database.Cursor c = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "_data", "duration" }, null, null, null);
        while (c.moveToNext()) {
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(c.getInt(2), 0);
            android.net.Uri uri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app, uri), info);
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(c.getString(1)), info);
        }
        c.close();
        // a fresh device: no player binder held from an earlier run in this JVM
        MusicController.androidService = null;
        MusicController.htcService = null;
        MusicController.builtInService = null;
        MusicController.miuiService = null;
        MusicController.googleService = null;
        MusicController.connecting = false;
        music = Robolectric.buildService(MediaPlaybackService.class).create().get();
        Intent musicIntent = new Intent("com.mellano.voicerec.MUSIC_SERVICE").setPackage(app.getPackageName());
        ComponentName musicName = new ComponentName(app, MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(musicIntent, musicName, music.onBind(musicIntent));
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = musicName;
        running.process = app.getPackageName() + ":music";
        running.started = true;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));
    }

    /**
     * The clock moves on by the minutes: each AlarmManager alarm that comes due on the way is fired
     * (its PendingIntent sent), and a screen of this app that its receiver starts is handed to the
     * running activity as a new Intent, as Android brings a single-top activity forward. The app
     * reads the machine's own clock, which cannot move: an alarm falls due when the time it was set
     * ahead of the clock has passed here (a repeating one once an interval after it last fired);
     * SystemClock moves on with it, so the app's delayed messages run.
     */
    public void waitMinutes(int minutes) {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        long end = now() + minutes * 60000L;
        while (true) {
            org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = null;
            long nextDue = Long.MAX_VALUE;
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // an alarm set again for the same time (the same PendingIntent) keeps its due time
                Object key = alarm.operation == null ? alarm : java.util.Arrays.asList(alarm.operation, alarm.getTriggerAtMs());
                Long due = alarmDue.get(key);
                if (due == null) {
                    boolean wall = alarm.getType() == android.app.AlarmManager.RTC || alarm.getType() == android.app.AlarmManager.RTC_WAKEUP;
                    long ahead = alarm.getTriggerAtMs() - (wall ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime());
                    due = now() + Math.max(0, ahead);
                    Long fired = alarm.operation == null ? null : lastFired.get(alarm.operation);
                    // Android moves a repeating alarm that fired on by its interval, from the trigger time it fired at
                    if (fired != null && alarm.getIntervalMs() > 0) due = Math.max(fired + alarm.getTriggerAtMs() - firedTrigger.get(alarm.operation), fired + alarm.getIntervalMs());
                    alarmDue.put(key, due);
                }
                if (due < nextDue) {
                    nextDue = due;
                    next = alarm;
                }
            }
            long step = Math.min(nextDue, end) - now();
            if (step > 0) {
                clockOffset += step;
                moveWallClock(step);
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(step));
                settle();
            }
            if (next == null || nextDue > end) break;
            alarmDue.remove(next.operation == null ? next : java.util.Arrays.asList(next.operation, next.getTriggerAtMs()));
            if (next.operation != null) lastFired.put(next.operation, now());
            if (next.operation != null) firedTrigger.put(next.operation, next.getTriggerAtMs());
            alarms.fireAlarm(next);
            settle();
            awaitMailCheck();
            bringUpStarted();
        }
    }

    /** The start's clock: the machine's, plus the minutes waited. */
    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private long clockOffset;
    private final java.util.Map<Object, Long> alarmDue = new java.util.HashMap<>();
    private final java.util.Map<android.app.PendingIntent, Long> lastFired = new java.util.HashMap<>();
    private final java.util.Map<android.app.PendingIntent, Long> firedTrigger = new java.util.HashMap<>();

    /** The title and description of the reminder or alarm ringing now, or null. */
    public String ringing() {
        AlarmPlayer player = activity.alarmAlert;
        if (player == null || !player.playing || player.reminder == null) return null;
        return player.reminder.title + ": " + player.reminder.description;
    }

    private final List<Intent> pendingStarts = new ArrayList<>();

    private static final String WALL_CLOCK = "+moved";

    /**
     * The device's wall clock (the local time of day the app reads through Date and Calendar) moves
     * on by the milliseconds; the job engine's scheduler is woken to start the events that came due.
     */
    public void moveWallClock(long millis) {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        String id = zone.getID().endsWith(WALL_CLOCK) ? zone.getID() : zone.getID() + WALL_CLOCK;
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) (zone.getOffset(System.currentTimeMillis()) + millis), id));
        AVXSubsystemMgr engine = AVXSubsystemMgr.getInstance();
        if (engine != null && engine.schedulerJob != null) {
            engine.interruptScheduler();
            awaitScheduler();
        }
    }

    /** Waits until the scheduler, woken, has started what came due and sleeps again; then for the jobs. */
    private void awaitScheduler() {
        Thread scheduler = AVXSubsystemMgr.getInstance().schedulerJob.getActiveJob();
        long end = System.currentTimeMillis() + 10000;
        int asleep = 0;
        while (scheduler != null && asleep < 3 && System.currentTimeMillis() < end) {
            sleep(30);
            asleep = !scheduler.isInterrupted() && scheduler.getState() == Thread.State.TIMED_WAITING ? asleep + 1 : 0;
        }
        awaitJobs(0);
    }

    /** Lets the job engine's threads run their jobs (up to the milliseconds given), then the screen. */
    public void awaitJobs(long millis) {
        sleep(millis);
        AVXSubsystemMgr engine = AVXSubsystemMgr.getInstance();
        long end = System.currentTimeMillis() + 10000;
        while (engine != null && System.currentTimeMillis() < end) {
            boolean waiting = false;
            for (Object o : new ArrayList<>(engine.jobs)) {
                AVXJob job = (AVXJob) o;
                int status = job.getJobStatus();
                if (status == 1 || (status == 2 && !engine.isQueueHeld(job.getJobQueue())) || (status == 4 && "REQUESTS".equals(job.getSubsystem()) && !engine.getSubsystem("REQUESTS").isHeld())) waiting = true;
            }
            if (!waiting) break;
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        settle();
    }

    /** A job handed to the job engine the way the app's own code hands it (ActivityMain.queueJob). */
    public void submitJob(String type, String queue, String text) {
        Bundle data = new Bundle();
        ArrayList<String> matches = new ArrayList<>();
        matches.add(text);
        data.putStringArrayList("matches", matches);
        data.putString("queue", queue);
        data.putString("jobName", type + " " + text);
        activity.queueJob(queue, type + " " + text, type, data);
        awaitJobs(300);
    }

    /** The ringer is switched (normal, silent or vibrate) and Android broadcasts the change. */
    public void ringer(String mode) {
        int ringer = mode.startsWith("silent") ? android.media.AudioManager.RINGER_MODE_SILENT
                : mode.startsWith("vibrate") ? android.media.AudioManager.RINGER_MODE_VIBRATE : android.media.AudioManager.RINGER_MODE_NORMAL;
        Intent changed = new Intent(android.media.AudioManager.RINGER_MODE_CHANGED_ACTION);
        waitFor(() -> shadowOf(app).hasReceiverForIntent(changed), 20000);
        ((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setRingerMode(ringer);
        app.sendBroadcast(changed.putExtra(android.media.AudioManager.EXTRA_RINGER_MODE, ringer));
        shadowOf(Looper.getMainLooper()).idle();
        awaitJobs(1500);
    }

    /**
     * A recurring event of the job engine's scheduler (a row of table AVXEvent): every day from now
     * until the end of the day, every given minutes, the text is run as an AUTOREQUEST job.
     */
    public void addRecurringEvent(String name, int minutes, String text) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        long timeOfDay = ((now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)) * 60 + now.get(java.util.Calendar.SECOND)) * 1000L;
        Bundle data = new Bundle();
        ArrayList<String> matches = new ArrayList<>();
        matches.add(text);
        data.putStringArrayList("matches", matches);
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("AVXSystem", "AVX");
        row.put("EventName", name);
        row.put("JobQueue", "ADHOC");
        row.put("EventType", "R");
        row.put("ObjectType", "CS");
        row.put("Object", "AVXMessage");
        row.put("ObjectCons", "(AVXSubsystemMgr,AVXJob,java.lang.String,java.lang.String)");
        row.put("ObjectParm", "AVXSubsystemMgr,AVXJob,AUTOREQUEST," + TextUtils2.bundleToString(data));
        row.put("Frequency", "D");
        row.put("StartTime", timeOfDay + minutes * 60000L);
        row.put("EndTime", 24 * 3600000L - 1000);
        row.put("RepFreq", minutes);
        row.put("RepFreqUOM", "M");
        AVXQuery query = new AVXQuery(service);
        query.getWritableDatabase().insert("AVXEvent", null, row);
        query.close();
        AVXSubsystemMgr.getInstance().interruptScheduler();
        awaitScheduler();
    }

    private ActivityController<ConsoleActivity> console;

    private ActivityController<LauncherShortcutActivity> shortcutScreen;
    /** The home-screen shortcuts the launcher holds, by name (lower case): the Intent each starts. */
    private final java.util.Map<String, Intent> shortcuts = new java.util.HashMap<>();

    /**
     * On the home screen the user adds the app's shortcut: the launcher opens LauncherShortcutActivity
     * (CREATE_SHORTCUT), which brings up the app's screen; lets the app ask for the command.
     */
    public void addShortcut() {
        shortcutScreen = Robolectric.buildActivity(LauncherShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        long end = System.currentTimeMillis() + 15000;
        int seen = activity.spokenLog.size();
        while (activity.spokenLog.size() == seen && System.currentTimeMillis() < end) pause(1);
    }

    /** The shortcut the launcher got once the app finished LauncherShortcutActivity: "<name> | <intent>" (kept for shortcutTap); else null. */
    public String shortcutMade() {
        if (shortcutScreen == null || !shortcutScreen.get().isFinishing()) return null;
        Intent result = shadowOf(shortcutScreen.get()).getResultIntent();
        shortcutScreen = null;
        if (result == null) return "none";
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        shortcuts.put(result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME).toLowerCase(), shortcut);
        return result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + " | " + shortcut.toUri(0);
    }

    /** The user taps the home-screen shortcut of that name: the launcher starts its Intent, which Android hands to the app's screen. */
    public void shortcutTap(String name) {
        Intent shortcut = shortcuts.get(name.toLowerCase());
        if (shortcut == null) throw new IllegalArgumentException("no shortcut " + name);
        controller.newIntent(shortcut);
        waitSpoken(5000);
    }

    /** The user presses the menu key on the main screen; the choices of the menu bar it shows (none once closed). */
    public List<String> menu() {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_MENU));
        settle();
        List<String> out = new ArrayList<>();
        collectButtons(activity.findViewById(ViewIds.lowerMenuLayout), out, null);
        return out;
    }

    /**
     * The job console, which the user opens with the menu's Job console (back first, if it is open);
     * Android shows the ConsoleActivity the app starts. Its rows, top to bottom.
     */
    public List<String> console() {
        if (console != null) console.pause().stop().destroy();
        console = null;
        menu();
        button("Job console");
        for (Intent started : intents()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(ConsoleActivity.class.getName())) console = Robolectric.buildActivity(ConsoleActivity.class, started).setup();
            else pendingStarts.add(started);
        }
        if (console == null) throw new IllegalStateException("the app opened no console");
        settle();
        List<String> out = new ArrayList<>();
        ListAdapter adapter = console.get().listView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, console.get().listView);
            if (row instanceof TextView) out.add(((TextView) row).getText().toString().replace('\n', ' '));
        }
        return out;
    }

    /** Taps the first console row containing the text; the job log the console then shows. */
    public String consoleTap(String rowText) {
        List<String> rows = console();
        ListView list = console.get().listView;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(rowText)) {
                int position = i + list.getHeaderViewsCount();
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                settle();
                break;
            }
        }
        return console.get().detailText.getText().toString();
    }

    /**
     * A text arrives as Android delivers it: the messaging app stores it unread in the inbox
     * (content://sms/inbox), then SMS_RECEIVED carries its PDUs (GSM SMS-DELIVER, UCS-2, 70
     * characters a part) to the apps' receivers. Lets the app answer.
     */
    public void smsFrom(String number, String text) {
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("address", (number.startsWith("+") ? "+" : "") + number.replaceAll("[^0-9]", ""));
        row.put("body", text);
        row.put("read", 0);
        app.getContentResolver().insert(android.net.Uri.parse("content://sms/inbox"), row);
        List<byte[]> pdus = new ArrayList<>();
        for (int at = 0; at < text.length() || at == 0; at += 70) pdus.add(deliverPdu(number, text.substring(at, Math.min(text.length(), at + 70))));
        Intent intent = new Intent(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus.toArray(new Object[0]));
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        awaitAnnouncement();
    }

    /** The SMS mode waits for the inbox (5 s) and between announcement and text (3 s), then asks. */
    private void awaitAnnouncement() {
        long end = System.currentTimeMillis() + 30000;
        boolean taken = false;
        while (!BackgroundService.listening && System.currentTimeMillis() < end) {
            boolean busy = service.isBusy();
            if (taken && !busy) break;
            taken |= busy;
            shadowOf(Looper.getMainLooper()).idle();
            sleep(100);
        }
        settle();
    }

    /**
     * The phone rings with a call from the number: the telephony service reports
     * CALL_STATE_RINGING to its call-state listeners, as Android does. Lets the app announce it.
     */
    public void callFrom(String number) {
        callState(android.telephony.TelephonyManager.CALL_STATE_RINGING, number);
        waitSpoken(4000);
    }

    /** The ringing call is answered (off hook), or the call ends (idle); the app pauses or resumes. */
    public void callAnswered() {
        callState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK, null);
        sleep(500);
        settle();
    }

    public void callEnded() {
        callState(android.telephony.TelephonyManager.CALL_STATE_IDLE, null);
        sleep(500);
        settle();
    }

    private void callState(int state, String number) {
        android.telephony.TelephonyManager telephony =
                (android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(state, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] deliverPdu(String number, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        String digits = number.replaceAll("[^0-9]", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(number.startsWith("+") ? 0x91 : 0x81);
        pdu.writeBytes(semiOctets(digits));
        pdu.write(0x00);
        pdu.write(0x08);
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        pdu.writeBytes(semiOctets(String.format("%02d%02d%02d%02d%02d%02d00", now.get(java.util.Calendar.YEAR) % 100,
                now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH), now.get(java.util.Calendar.HOUR_OF_DAY),
                now.get(java.util.Calendar.MINUTE), now.get(java.util.Calendar.SECOND))));
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    private static byte[] semiOctets(String digits) {
        byte[] out = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            out[i / 2] |= (byte) (i % 2 == 0 ? d : d << 4);
        }
        if (digits.length() % 2 == 1) out[out.length - 1] |= (byte) 0xF0;
        return out;
    }

    private final List<String> appLines = new ArrayList<>();

    /** Apps ("label|package") to install at start(), after start.data's apps.txt (same form). */
    public AppDriver withApps(String... lines) {
        for (String line : lines) appLines.add(line);
        return this;
    }

    /** Installs the apps of start.data's apps.txt and withApps in the package manager. */
    private void startApps() {
        List<String> lines = new ArrayList<>();
        String dir = System.getProperty("start.data");
        java.io.File file = dir == null || dir.isEmpty() ? null : new java.io.File(dir, "apps.txt");
        try {
            if (file != null && file.exists()) lines.addAll(java.nio.file.Files.readAllLines(file.toPath()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        lines.addAll(appLines);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.indexOf('|') < 0) continue;
            installApp(line.substring(0, line.indexOf('|')).trim(), line.substring(line.indexOf('|') + 1).trim());
        }
    }

    /** An app is installed as the Play Store installs it: a package with a launcher activity. */
    public void installApp(String label, String packageName) {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        pm.addActivityIfNotPresent(component);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * The device's media player also plays the files the recorder (DeviceMediaRecorder) wrote: an
     * AMR file lasts 20 ms a 32-byte frame.
     */
    private void playRecordings() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                java.lang.reflect.Field name = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
                name.setAccessible(true);
                java.io.File file = new java.io.File(android.net.Uri.parse((String) name.get(source)).getPath());
                byte[] header = new byte[DeviceMediaRecorder.AMR_HEADER.length];
                try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                    if (in.read(header) != header.length || !java.util.Arrays.equals(header, DeviceMediaRecorder.AMR_HEADER)) return null;
                }
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) ((file.length() - header.length) / 32 * 20), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** Registers the browser bookmarks stand-in and fills it from start.data's bookmarks.txt. */
    private void startBookmarks() {
        Robolectric.setupContentProvider(com.mellano.standin.BookmarksProvider.class, com.mellano.standin.BookmarksProvider.AUTHORITY);
        try {
            com.mellano.standin.BookmarksProvider.load(app, com.mellano.standin.BookmarksProvider.startFile());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public com.mellano.standin.WeatherService weather;
    public com.mellano.standin.PlacesService places;
    public com.mellano.standin.KnowledgeService answers;

    /**
     * Starts the outside web services' stand-ins on this machine (weather.txt, ... of start.data)
     * and points the app's settings for their addresses at them.
     */
    private void startWebServices() {
        try {
            weather = new com.mellano.standin.WeatherService();
            BulletProofDatabase settings = new BulletProofDatabase(app);
            settings.saveState("WeatherApiUrl", weather.start());
            places = new com.mellano.standin.PlacesService();
            settings.saveState("CityGridApiUrl", places.start());
            answers = new com.mellano.standin.KnowledgeService();
            settings.saveState("TrueKnowledgeApiUrl", answers.start());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mail server stand-in on this machine (SMTP, IMAP, POP3 on 127.0.0.1), filled from start.data's mail.txt. */
    public com.mellano.standin.MailServer mail;
    private static com.mellano.standin.MailServer lastMail;
    private final List<String> mailLines = new ArrayList<>();

    /** Mailboxes and messages (mail.txt lines) to load at start(), after mail.txt. */
    public AppDriver withMail(String... lines) {
        for (String line : lines) mailLines.add(line);
        return this;
    }

    /** Starts the mail server stand-in (the one of an app started before in this JVM is stopped). */
    private void startMail() {
        if (lastMail != null) lastMail.stop();
        mail = lastMail = new com.mellano.standin.MailServer();
        try {
            mail.load(com.mellano.standin.MailServer.startFile());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (String line : mailLines) mail.add(line);
    }

    /**
     * Lets a mail check that an alarm started (EmailCheckReceiver's thread, up to 30 s) end, then
     * the EMAIL jobs it queued be announced.
     */
    private void awaitMailCheck() {
        long end = System.currentTimeMillis() + 30000;
        boolean checked = false;
        while (System.currentTimeMillis() < end && threadRunningIn(EmailCheckRunner.class)) {
            checked = true;
            shadowOf(Looper.getMainLooper()).idle();
            sleep(100);
        }
        if (!checked) return;
        awaitJobs(1500);
        // the email mode announces the mail it was handed, then asks (the service listens) or is done
        while (service.isBusy() && !BackgroundService.listening && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(100);
        }
        settle();
    }

    /** Whether a thread is in the class's code (or its inner classes'). */
    private static boolean threadRunningIn(Class<?> in) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(in.getName())) return true;
        return false;
    }

    /** A message from the address arrives in the first mailbox of the mail server stand-in. */
    public void mailFrom(String from, String subject, String body) {
        mail.deliver(from, mail.firstUser(), subject, body);
    }

    /**
     * The user changes a setting on the settings screen (e.g. UseProfiles Yes); the screen hands it
     * to the service it is bound to (IBackgroundService.setActive), which applies the settings now
     * stored to its monitoring (the proximity listener: ProximityEnabled, FlipOverProximity, ...).
     */
    public void setting(String key, String value) {
        // the settings screen comes in front of the app's, which resumes when it closes
        controller.pause().stop();
        activity.db.saveState(key, value);
        if (BackgroundService.currentState != null) BackgroundService.currentState.saveState(key, value);
        try {
            if (activity.remoteService != null) activity.remoteService.setActive(true);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        controller.restart().resume();
        settle();
    }

    /** In the browser the app opened, the user bookmarks a page, then comes back to the app. */
    public void bookmarkAndReturn(String title, String url) {
        com.mellano.standin.BookmarksProvider.add(app, title, url);
        controller.pause().stop();
        controller.restart().resume();
        waitSpoken(5000);
    }

    /** The user taps the newest list row holding the text (any case), as a tap on the list. */
    public void tap(String rowText) {
        ListView list = (ListView) activity.findViewById(ViewIds.conversationList);
        long end = System.currentTimeMillis() + 8000;
        do {
            // a row a mode's worker thread is still to show gets a few seconds to appear
            List<String> rows = screen();
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.get(i).toLowerCase().contains(rowText.toLowerCase())) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    waitSpoken(5000);
                    return;
                }
            }
            sleep(200);
            settle();
        } while (System.currentTimeMillis() < end);
        throw new IllegalArgumentException("no row shows " + rowText);
    }

    /** The user swipes the newest list row holding the text (any case) to the left. */
    public void swipe(String rowText) {
        swipe(rowText, "LEFT");
    }

    /** The user swipes the newest list row holding the text (any case) to the right. */
    public void swipeRight(String rowText) {
        swipe(rowText, "RIGHT");
    }

    private void swipe(String rowText, String direction) {
        List<String> rows = screen();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).toLowerCase().contains(rowText.toLowerCase())) {
                ActivityMain.swipeListRow(activity, i, direction);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no row shows " + rowText);
    }

    /** The user types the text into the open text prompt and presses OK. */
    public void type(String text) {
        settle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (!(dialog instanceof android.app.AlertDialog)) throw new IllegalStateException("no text prompt is open");
        android.widget.EditText edit = findEdit(dialog.getWindow().getDecorView());
        edit.setText(text);
        ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitSpoken(5000);
    }

    /** Whether a pick-one dialog (a setting's choices) is open. */
    public boolean choiceOpen() {
        settle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog && dialog.isShowing() && shadowOf((android.app.AlertDialog) dialog).getItems() != null;
    }

    /** In the open pick-one dialog (a setting's choices), the user taps the choice with the text (any case). */
    public void choose(String label) {
        settle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (!(dialog instanceof android.app.AlertDialog) || !dialog.isShowing()) throw new IllegalStateException("no choice dialog is open");
        org.robolectric.shadows.ShadowAlertDialog shadow = shadowOf((android.app.AlertDialog) dialog);
        CharSequence[] items = shadow.getItems();
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].toString().equalsIgnoreCase(label)) {
                shadow.clickOnItem(i);
                waitSpoken(5000);
                return;
            }
        }
        throw new IllegalArgumentException("the dialog has no choice " + label);
    }

    private static android.widget.EditText findEdit(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The activity the app started for a result (a picker) returns OK with the data, or is cancelled (no data). */
    public void activityResult(int requestCode, Intent data) {
        ((ActivityMain) activity).onActivityResult(requestCode, data == null ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK, data);
        waitSpoken(5000);
    }

    /**
     * In the chooser the app opened for a result, the user picks the installed app with that label
     * (request 8889: its launcher Intent comes back) or a shortcut of that name opening the address
     * (request 8888: the create-shortcut result, EXTRA_SHORTCUT_NAME and EXTRA_SHORTCUT_INTENT).
     */
    public void pick(String label, String address) {
        Intent picked;
        int request;
        if (address == null) {
            request = 8889;
            picked = null;
            Intent launchers = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (android.content.pm.ResolveInfo info : app.getPackageManager().queryIntentActivities(launchers, 0)) {
                if (label.equalsIgnoreCase(String.valueOf(info.loadLabel(app.getPackageManager())))) {
                    picked = new Intent(launchers).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                }
            }
            if (picked == null) throw new IllegalArgumentException("no app is labelled " + label);
        } else {
            request = 8888;
            picked = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, label)
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(address)));
        }
        activityResult(request, picked);
    }

    /** Lets the app's worker threads answer: waits until it speaks again or the time is up. */
    private void waitSpoken(long millis) {
        settle();
        long end = System.currentTimeMillis() + millis;
        int seen = activity.spokenLog.size();
        while (activity.spokenLog.size() == seen && System.currentTimeMillis() < end) sleep(100);
        sleep(300);
        settle();
    }

    /** What the app spoke since last asked, by the screen and by the service, joined by " | ". */
    public String said() {
        List<String> all = new ArrayList<>(spoken());
        all.addAll(serviceSpoken());
        return String.join(" | ", all);
    }

    /** Hands one spoken request to the app as the recognizer's result, then lets it answer. */
    public void say(String text) {
        Bundle results = new Bundle();
        ArrayList<String> phrases = new ArrayList<>();
        phrases.add(text);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, phrases);
        // The last answer has been heard out before the user speaks (Robolectric's TTS never ends an utterance).
        activity.onUtteranceCompleted("-1");
        SpeechRecognizer serviceRecognizer = BackgroundService.listening ? serviceRecognizer() : null;
        // While the service listens (a mode asked through it, e.g. "Would you like to reply?"), its recognizer hears the answer.
        if (serviceRecognizer != null) shadowOf(serviceRecognizer).triggerOnResults(results);
        else activity.recognitionListener.onResults(results);
        settle();
        // an email the app sends goes out on a thread of its own: it gets up to 60 s to reach the mail server
        long end = System.currentTimeMillis() + 60000;
        while (threadRunningIn(EmailAccountDb.class) && System.currentTimeMillis() < end) sleep(100);
    }

    private SpeechRecognizer serviceRecognizer() {
        try {
            java.lang.reflect.Field field = BackgroundService.class.getDeclaredField("speechRecognizer");
            field.setAccessible(true);
            return (SpeechRecognizer) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device is at the point: its GPS and network providers are on and report the fix (10 m)
     * to the last-known positions and to the listeners waiting for one; the geocoder (DeviceGeocoder)
     * knows the place there by the name given, if any. Lets the app act on it.
     */
    public void location(double latitude, double longitude, String locality) {
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        org.robolectric.shadows.ShadowLocationManager shadow = shadowOf(lm);
        for (String provider : new String[] { android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER }) {
            shadow.setProviderEnabled(provider, true);
            android.location.Location fix = new android.location.Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(10f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadow.simulateLocation(fix);
        }
        if (locality != null && !locality.isEmpty()) DeviceGeocoder.addPlace(latitude, longitude, locality);
        // a location check that waited for a fix goes on with it; a reminder it fires is a job that
        // brings up the app, whose location mode speaks it
        for (long end = System.currentTimeMillis() + 5000; threadRunningIn(LocationDatabase.class) && System.currentTimeMillis() < end; ) sleep(50);
        awaitJobs(300);
        bringUpStarted();
        for (long end = System.currentTimeMillis() + 15000; threadRunningIn(LocationMode.class) && System.currentTimeMillis() < end; ) sleep(100);
        settle();
    }

    /**
     * On the map screen the app opened (MapsActivity, started for a result), the user taps the
     * point and presses back: the screen closes and the app gets its result.
     */
    public void mapTap(double latitude, double longitude) {
        intents().forEach(pendingStarts::add);
        Intent opened = mapScreen;
        mapScreen = null;
        if (opened == null) throw new IllegalStateException("no map screen is open");
        ActivityController<MapsActivity> map = Robolectric.buildActivity(MapsActivity.class, opened).setup();
        pause(3); // the map finds the spoken address meanwhile
        com.google.android.maps.MapView view = map.get().mapView;
        view.layout(0, 0, 480, 800);
        android.graphics.Point at = view.getProjection().toPixels(
                new com.google.android.maps.GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)), null);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, at.x, at.y, 0));
        map.get().onBackPressed();
        map.pause().stop().destroy();
        ((ActivityMain) activity).onActivityResult(20000, android.app.Activity.RESULT_CANCELED, null);
        waitSpoken(5000);
    }

    /** The user waits the seconds (real time: the app's worker threads run on), then the screen settles. */
    public void pause(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // a screen of this app that its background work starts comes forward, as in waitMinutes
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                ComponentName target = started.getComponent();
                if (target != null && target.getPackageName().equals(app.getPackageName()) && target.getClassName().endsWith("ActivityMain")) {
                    controller.newIntent(started);
                }
                pendingStarts.add(started);
            }
            sleep(100);
        }
        settle();
    }

    /** Runs the main looper and waits for the background work to go quiet. */
    public void settle() {
        int quiet = 0;
        long end = System.currentTimeMillis() + 20000;
        // The thread handling a request (ActivityMain.processResults) counts as busy for up to 6 s:
        // modes pause on it before they act (a call is dialed 2 s after "Dialing ...").
        long workersEnd = System.currentTimeMillis() + 6000;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || (activity != null && activity.isProcessing() && System.currentTimeMillis() < workersEnd);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            sleep(40);
        }
    }

    /** The texts the app spoke since the last call. */
    public List<String> spoken() {
        List<String> out = new ArrayList<>();
        synchronized (activity.spokenLog) {
            for (int i = spokenSeen; i < activity.spokenLog.size(); i++) out.add(String.valueOf(activity.spokenLog.get(i)));
            spokenSeen = activity.spokenLog.size();
        }
        return out;
    }

    private int serviceSpokenSeen;

    /** The texts the background service spoke (its own dialogs and jobs) since the last call. */
    public List<String> serviceSpoken() {
        List<String> out = new ArrayList<>();
        android.speech.tts.TextToSpeech tts = serviceTts();
        List<String> all = tts == null ? new ArrayList<>() : shadowOf(tts).getSpokenTextList();
        for (int i = serviceSpokenSeen; i < all.size(); i++) out.add(all.get(i));
        serviceSpokenSeen = all.size();
        return out;
    }

    private android.speech.tts.TextToSpeech serviceTts() {
        try {
            java.lang.reflect.Field field = BackgroundService.class.getDeclaredField("tts");
            field.setAccessible(true);
            return (android.speech.tts.TextToSpeech) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows the conversation list shows, top to bottom. */
    public List<String> screen() {
        List<String> out = new ArrayList<>();
        ListView list = (ListView) activity.findViewById(ViewIds.conversationList);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter == null) return out;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(ViewIds.rowText);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /** The map screen (MapsActivity) the app opened last and the user has not closed. */
    private Intent mapScreen;

    /** The Intents the app started or broadcast since the last call. */
    public List<Intent> intents() {
        List<Intent> out = new ArrayList<>();
        ShadowApplication shadowApp = shadowOf(app);
        Intent next;
        out.addAll(pendingStarts);
        pendingStarts.clear();
        while ((next = shadowApp.getNextStartedActivity()) != null) out.add(next);
        for (Intent i : out) if (i.getComponent() != null && i.getComponent().getClassName().endsWith(".MapsActivity")) mapScreen = i;
        for (Intent i : out) if (i.getComponent() != null && i.getComponent().getClassName().equals(ImageViewer.class.getName())) imageScreen = i;
        while ((next = shadowApp.getNextStartedService()) != null) out.add(next);
        out.addAll(shadowApp.getBroadcastIntents());
        shadowApp.clearBroadcastIntents();
        for (Intent shown : out) if (Intent.ACTION_VIEW.equals(shown.getAction()) && shown.getData() != null) browserPage = shown.getData().toString();
        return out;
    }

    private final List<String> twitterLines = new ArrayList<>();
    /** The Twitter stand-in of this run; the page the browser shows last (an ACTION_VIEW the app started). */
    public com.mellano.standin.TwitterServer twitter;
    private String browserPage;

    /** Accounts and tweets (twitter.txt lines) for the Twitter stand-in, after twitter.txt. */
    public AppDriver withTwitter(String... lines) {
        for (String line : lines) twitterLines.add(line);
        return this;
    }

    /**
     * Starts the Twitter API stand-in (twitter4j's URLs point at it, so no run reaches Twitter) with
     * start.data's twitter.txt and withTwitter's lines.
     */
    private void startTwitter() {
        java.io.File file = com.mellano.standin.TwitterServer.startFile();
        try {
            twitter = com.mellano.standin.TwitterServer.start(file, twitterLines);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        if (!twitter.signedIn) return;
        // The app signed in to the account before this start: Twitter is on, its token in the settings
        String[] token = twitter.issueAccessToken();
        BulletProofDatabase db = new BulletProofDatabase(app);
        db.saveState("TwitterEnabled", "Yes");
        db.saveState("accessToken", token[0]);
        db.saveState("accessSecret", token[1]);
    }

    /**
     * In the browser the app opened on Twitter's sign-in page, the user signs in: the page sends
     * the browser on to the app's callback address, which Android hands to the activity.
     */
    public void browserSignIn() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            intents().forEach(i -> pendingStarts.add(i));
            if (browserPage != null) break;
            sleep(200);
            settle();
        }
        if (browserPage == null) throw new IllegalStateException("no browser page is open");
        try {
            java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(browserPage).openConnection();
            page.setInstanceFollowRedirects(false);
            String next = page.getHeaderField("Location");
            page.getInputStream().close();
            browserPage = null;
            if (next == null) throw new IllegalStateException("the sign-in page did not return to the app");
            controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(next)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        sleep(1000);
        settle();
    }

    /**
     * The user opens the settings menu (the menu key) and picks its Twitter login; the app opens
     * Twitter's sign-in page in the browser and waits for the callback.
     */
    public void twitterLogin() {
        menu();
        button("Twitter login");
        long end = System.currentTimeMillis() + 10000;
        while (browserPage == null && System.currentTimeMillis() < end) {
            sleep(200);
            settle();
            for (Intent i : intents()) pendingStarts.add(i);
        }
    }

    /** A Twitter friend tweets (on the stand-in); a stream that follows them gets it. */
    public void tweetFrom(String screenName, String text) {
        twitter.tweetFrom(screenName, text);
        sleep(1000);
        awaitJobs(500);
    }

    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        if (viewer != null) viewer.pause().stop().destroy();
        if (mail != null) mail.stop();
        if (weather != null) weather.stop();
        if (places != null) places.stop();
        if (answers != null) answers.stop();
        if (twitter != null) twitter.stop();
        if (hub != null) hub.stop();
        if (xmpp != null) xmpp.stop();
        if (facebook != null) facebook.stop();
    }

    public com.mellano.standin.FacebookServer facebook;
    private final List<String> facebookLines = new ArrayList<>();

    /** Facebook records ("kind|key=value|...", as facebook.txt) to load at start(), after facebook.txt. */
    public AppDriver withFacebook(String... lines) {
        for (String line : lines) facebookLines.add(line);
        return this;
    }

    /** Starts the Facebook stand-in from start.data's facebook.txt and withFacebook; the app's FacebookApiUrl points at it. */
    private void startFacebook() {
        try {
            facebook = new com.mellano.standin.FacebookServer().load(com.mellano.standin.FacebookServer.startFile());
            for (String line : facebookLines) facebook.add(line);
            new BulletProofDatabase(app).saveState("FacebookApiUrl", facebook.start().url());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user signs in to Facebook (the SDK's sign-in dialog), as from the app's Facebook setting. */
    public void facebookSignIn() {
        activity.runOnUiThread(() -> activity.apiClient.login(activity));
        settle();
    }

    /** The date changes (midnight): Android broadcasts DATE_CHANGED. */
    public void dateChanged() {
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        settle();
    }

    private int facebookSeen;

    /** What the app posted, liked and commented on the Facebook stand-in since the last call. */
    public List<String> facebookActivity() {
        List<String> all = facebook == null ? new ArrayList<>() : facebook.activity();
        List<String> out = new ArrayList<>(all.subList(Math.min(facebookSeen, all.size()), all.size()));
        facebookSeen = all.size();
        return out;
    }

    /** The chat server: its stand-in listens on 127.0.0.1, a free port, with xmpp.txt's users and withXmppUsers'. */
    private void startXmpp() {
        try {
            xmpp = com.mellano.standin.XmppServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (String line : xmppLines) xmpp.addUser(line);
    }

    private final List<String> xmppLines = new ArrayList<>();

    /** The gateway module on the device: its Google+ service answers PlusClient's binds. */
    private void startPlus() {
        try {
            plus = com.mellano.standin.PlusGateway.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (String line : plusLines) plus.add(line);
        Intent bind = new Intent("com.mellano.gateway.PLUS");
        bind.setPackage("com.mellano.gateway");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.mellano.gateway", "com.mellano.gateway.PlusService"), plus.binder());
    }

    private final List<String> plusLines = new ArrayList<>();

    /** Google+ contacts and posts (plus.txt's form) for the gateway at start(). */
    public AppDriver withPlus(String... lines) {
        for (String line : lines) plusLines.add(line);
        return this;
    }

    /** Chat server users ("address|password|name|contacts", as xmpp.txt) to add at start(). */
    public AppDriver withXmppUsers(String... lines) {
        for (String line : lines) xmppLines.add(line);
        return this;
    }

    /** A chat message arrives from a user of the chat server, then the app gets time to take it up. */
    public void chatFrom(String from, String to, String text) {
        xmpp.send(from, to, text);
        sleep(1500);
        settle();
    }

    private int widgetId;

    /**
     * The home screen (the widget host) asks the app's widget to update, as Android's
     * APPWIDGET_UPDATE does (the first time it places the widget); waits for the widget to render.
     * The lines it shows: profile, text and call handling, next reminder and its time.
     */
    public List<String> widgetUpdate() {
        org.robolectric.shadows.ShadowAppWidgetManager host = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
        if (widgetId == 0) widgetId = host.createWidget(EVAWidget.class, LayoutIds.widgetLayout);
        else host.getAppWidgetProviderFor(widgetId).onUpdate(app, android.appwidget.AppWidgetManager.getInstance(app), new int[] { widgetId });
        return awaitWidget();
    }

    /** Waits for the widget's render threads to end; the lines it shows then. */
    private List<String> awaitWidget() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            boolean rendering = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                StackTraceElement[] stack = thread.getStackTrace();
                if (thread.isAlive() && stack.length > 0 && stack[stack.length - 1].getClassName().equals("java.lang.Thread")
                        && stack.length > 1 && stack[stack.length - 2].getClassName().equals(EVAWidgetUpdater.class.getName())) rendering = true;
            }
            String profile = widgetText(ViewIds.profileText);
            quiet = rendering || profile.equals(app.getString(R.string.widget_loading)) ? 0 : quiet + 1;
            sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int id : new int[] { ViewIds.profileText, ViewIds.messagesText, ViewIds.reminderText, ViewIds.reminderTimeText }) out.add(widgetText(id).trim());
        return out;
    }

    private String widgetText(int id) {
        TextView text = (TextView) shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
        return text.getText().toString();
    }

    /** The user taps the widget on the home screen; the screen of this app it starts comes up. */
    public void widgetTap() {
        if (widgetId == 0) widgetUpdate();
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(ViewIds.widgetRoot).performClick();
        bringUpStarted();
    }

    /** Activities of this app that were started are handed to the running main activity, as Android brings it forward. */
    private void bringUpStarted() {
        settle();
        ShadowApplication shadowApp = shadowOf(app);
        Intent started;
        while ((started = shadowApp.getNextStartedActivity()) != null) {
            ComponentName target = started.getComponent();
            if (target != null && target.getPackageName().equals(app.getPackageName()) && target.getClassName().endsWith("ActivityMain")) {
                controller.newIntent(started);
                settle();
            }
            pendingStarts.add(started);
        }
    }

    /**
     * The user presses the home button (twice within a second for a double tap) with the app as
     * the home app: Android starts HomeButtonActivity each time; lets the home-key action run.
     */
    public void homePress(int presses) {
        for (int i = 0; i < presses; i++) {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            Robolectric.buildActivity(HomeButtonActivity.class, home).setup();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(200);
        }
        // a single tap waits a second for a second press before it acts
        sleep(1500);
        bringUpStarted();
    }

    /** Whether the app listens for speech now. */
    public boolean listening() {
        try {
            java.lang.reflect.Field field = ActivityMain.class.getDeclaredField("listening");
            field.setAccessible(true);
            return field.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user swipes the screen to the page of that title (Car, Music, Calls; Conversation); the buttons it shows. */
    public List<String> page(String title) {
        activity.showPage(title, true);
        settle();
        List<String> out = new ArrayList<>();
        collectButtons(activity.findViewById(android.R.id.content), out, null);
        return out;
    }

    /**
     * On the shown Music page the user drags the seek bar's thumb to the percent of its length and
     * lets go; the music's position then, "<seconds> s of <seconds> s".
     */
    public String seekBar(int percent) {
        android.widget.SeekBar bar = (android.widget.SeekBar) activity.findViewById(ViewIds.musicSeekBar);
        if (bar == null || !bar.isShown()) throw new IllegalStateException("no seek bar is shown");
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        settle();
        return music.getPosition() / 1000 + " s of " + music.getDuration() / 1000 + " s";
    }

    /**
     * The user taps the shown button with that text (any case), or a button that shows no text
     * (a Custom/Fav button not bound yet) by its place, named by its tag (e.g. Fav1); lets the app act on it.
     */
    public void button(String label) {
        List<View> found = new ArrayList<>();
        collectButtons(activity.findViewById(android.R.id.content), null, found);
        for (View view : found) {
            String text = ((TextView) view).getText().toString();
            if (text.equalsIgnoreCase(label) || text.isEmpty() && label.equals(view.getTag())) {
                view.performClick();
                sleep(500);
                settle();
                bringUpStarted();
                return;
            }
        }
        throw new IllegalArgumentException("no button shows " + label);
    }

    /** The user taps the button with that label (any case) in the newest list row holding the text and that button; the row's buttons after it. */
    public List<String> rowButton(String rowText, String label) {
        ListView list = (ListView) activity.findViewById(ViewIds.conversationList);
        List<String> rows = screen();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (!rows.get(i).toLowerCase().contains(rowText.toLowerCase())) continue;
            List<View> found = new ArrayList<>();
            collectButtons(list.getAdapter().getView(i, null, list), null, found);
            for (View view : found) {
                if (((TextView) view).getText().toString().equalsIgnoreCase(label)) {
                    view.performClick();
                    sleep(500);
                    settle();
                    bringUpStarted();
                    waitSpoken(3000);
                    List<String> after = new ArrayList<>();
                    collectButtons(list.getAdapter().getView(i, null, list), after, null);
                    return after;
                }
            }
        }
        throw new IllegalArgumentException("no row showing " + rowText + " has a button " + label);
    }

    private static void collectButtons(View view, List<String> labels, List<View> views) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.Button) {
            if (labels != null) labels.add(((TextView) view).getText().toString());
            if (views != null) views.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectButtons(group.getChildAt(i), labels, views);
        }
    }

    /**
     * The user holds a tag written by this app (one MIME record application/com.mellano.voicerec
     * holding the text) to the phone: Android hands the NDEF_DISCOVERED intent to the screen in
     * front. Lets the app act on it.
     */
    public void nfcTag(String text) {
        android.nfc.NdefRecord record = new android.nfc.NdefRecord(android.nfc.NdefRecord.TNF_MIME_MEDIA,
                "application/com.mellano.voicerec".getBytes(java.nio.charset.StandardCharsets.US_ASCII), new byte[0],
                text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        Intent scanned = new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED);
        scanned.putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[] { new android.nfc.NdefMessage(record) });
        scanned.putExtra(android.nfc.NfcAdapter.EXTRA_TAG, org.robolectric.shadows.ShadowNfcAdapter.createMockTag());
        deliverTag(scanned);
    }

    /**
     * The user holds the NFC tag of that name (a writable NDEF tag, blank until the app writes to
     * it; DeviceNfcTag keeps what is written) to the phone: Android hands the screen in front
     * NDEF_DISCOVERED with the tag's messages, or TAG_DISCOVERED while it is blank. Lets the app act.
     */
    public void nfcTouch(String name) {
        byte[] id = name.toLowerCase().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        android.nfc.Tag tag = android.nfc.Tag.createMockTag(id, new int[] { 6 /* TagTechnology.NDEF */ }, new Bundle[] { new Bundle() }, 0L);
        android.nfc.NdefMessage held = DeviceNfcTag.contents(id);
        Intent scanned = new Intent(held != null ? android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED : android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED);
        scanned.putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag);
        scanned.putExtra(android.nfc.NfcAdapter.EXTRA_ID, id);
        if (held != null) scanned.putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[] { held });
        deliverTag(scanned);
    }

    private void deliverTag(Intent scanned) {
        controller.newIntent(scanned);
        sleep(500);
        awaitJobs(500);
        waitSpoken(5000);
    }

    /**
     * The user lays the phone face down on the table: the proximity sensor goes from far to near
     * and the orientation sensor reports the screen facing down (pitch 178, roll 1) for the next
     * seconds. Lets the app act (it checks 5 s, then changes the ringer 5 s later); returns the ringer mode.
     */
    public String faceDown() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        sensorEvent(sensors, android.hardware.Sensor.TYPE_PROXIMITY, 5f, 0f, 0f);
        sensorEvent(sensors, android.hardware.Sensor.TYPE_PROXIMITY, 0f, 0f, 0f);
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        long end = System.currentTimeMillis() + 15000;
        while (audio.getRingerMode() == android.media.AudioManager.RINGER_MODE_NORMAL && System.currentTimeMillis() < end) {
            sensorEvent(sensors, android.hardware.Sensor.TYPE_ORIENTATION, 0f, 178f, 1f);
            sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        return ringerMode();
    }

    /** The user picks the phone up again: the proximity sensor reads far. Returns the ringer mode. */
    public String faceUp() {
        sensorEvent((android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE), android.hardware.Sensor.TYPE_PROXIMITY, 5f, 0f, 0f);
        settle();
        return ringerMode();
    }

    /** The user shakes the phone: the accelerometer swings hard back and forth, 100 ms apart. */
    public void shake() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        for (int i = 0; i < 8; i++) {
            sensorEvent(sensors, android.hardware.Sensor.TYPE_ACCELEROMETER, i % 2 == 0 ? 15f : -15f, 0f, 9.8f);
            sleep(100);
        }
        settle();
    }

    /** A hand waves over the proximity sensor (reading far): near, far again half a second later. */
    public void wave() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        sensorEvent(sensors, android.hardware.Sensor.TYPE_PROXIMITY, 5f, 0f, 0f);
        sensorEvent(sensors, android.hardware.Sensor.TYPE_PROXIMITY, 0f, 0f, 0f);
        sleep(500);
        sensorEvent(sensors, android.hardware.Sensor.TYPE_PROXIMITY, 5f, 0f, 0f);
        settle();
    }

    /** The ringer mode now: normal, silent or vibrate. */
    public String ringerMode() {
        int mode = ((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).getRingerMode();
        return mode == android.media.AudioManager.RINGER_MODE_SILENT ? "silent" : mode == android.media.AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "normal";
    }

    private static void sensorEvent(android.hardware.SensorManager sensors, int type, float... values) {
        android.hardware.Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(sensor, values)
                .setTimestamp(android.os.SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    /** The widget's lines as the home screen shows them now: profile, text and call handling, next reminder, its time. */
    public List<String> widget() {
        if (widgetId == 0) return widgetUpdate();
        List<String> out = new ArrayList<>();
        for (int id : new int[] { ViewIds.profileText, ViewIds.messagesText, ViewIds.reminderText, ViewIds.reminderTimeText }) out.add(widgetText(id).trim());
        return out;
    }

    /**
     * The user taps the widget's wake area: its PendingIntent starts the app's screen or (setting
     * WidgetLeftTapWake On when the widget was drawn) the service, which Android hands to the
     * running BackgroundService's onStartCommand. Returns the wake mode stored then (WakeUpMode).
     */
    public String widgetWake() {
        if (widgetId == 0) widgetUpdate();
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(ViewIds.wakeArea).performClick();
        Intent started;
        boolean toService = false;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (BackgroundService.ACTION.equals(started.getAction())) {
                service.onStartCommand(started, 0, 1);
                toService = true;
            }
            pendingStarts.add(started);
        }
        if (toService) {
            shadowOf(Looper.getMainLooper()).idle();
            awaitWidget();
        }
        bringUpStarted();
        return service.db.getState("WakeUpMode");
    }

    /**
     * The screen goes off or comes on: Android broadcasts SCREEN_OFF / SCREEN_ON to the receivers
     * registered for it (the widget's). Returns the widget's lines after it has redrawn.
     */
    public List<String> screenOn(boolean on) {
        Intent screen = new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF);
        app.sendBroadcast(screen);
        shadowOf(app).getBroadcastIntents().remove(screen); // the system's, not the app's
        shadowOf(Looper.getMainLooper()).idle();
        return widgetId == 0 ? new ArrayList<>() : awaitWidget();
    }

    /**
     * A picture message (MMS) arrives: the messaging app stores it unread in content://mms/inbox
     * (transaction id tr_id, its text as sub), its picture a file (absolute, or in the start's
     * data folder). The first commit has no receiver for arriving MMS; the SMS job its SMS mode
     * takes one by (the bundle GlobalState.handleIncoming reads: number, message, messageID = tr_id,
     * messageUri "IMG:" + the picture as Utility.loadBitmap reads it, "F:" + its uri) is handed on
     * here through SmsReceiver's submitSmsJob, as for a text. Lets the app answer.
     */
    public void mmsFrom(String number, String picture, String text) {
        java.io.File file = new java.io.File(picture);
        String dir = System.getProperty("start.data");
        if (!file.isAbsolute() && dir != null && !dir.isEmpty()) file = new java.io.File(dir, picture);
        String address = (number.startsWith("+") ? "+" : "") + number.replaceAll("[^0-9]", "");
        String trId = "T" + Long.toHexString(System.nanoTime());
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("tr_id", trId);
        row.put("sub", text);
        row.put("read", 0);
        row.put("m_type", 132); // m-retrieve-conf
        row.put("ct_t", "application/vnd.wap.multipart.related");
        app.getContentResolver().insert(android.net.Uri.parse("content://mms/inbox"), row);
        Bundle data = new Bundle();
        ArrayList<String> numbers = new ArrayList<>();
        numbers.add(address);
        data.putStringArrayList("numbers", numbers);
        data.putString("number", address);
        data.putString("message", text);
        data.putString("messageID", trId);
        data.putString("messageUri", "IMG:F:" + android.net.Uri.fromFile(file.getAbsoluteFile()));
        new Thread(() -> new SmsReceiver().submitSmsJob(app, data)).start();
        awaitAnnouncement();
    }

    /** The image viewer the app opened last and the user has not closed yet (an ImageViewer Intent). */
    private Intent imageScreen;
    private ActivityController<ImageViewer> viewer;

    /**
     * The image viewer the app opened (seen by intents()) comes up as Android shows it; returns the
     * picture it shows (see picture()), or null when none was opened since the last call.
     */
    public String viewerOpened() {
        if (imageScreen == null) return null;
        if (viewer != null) viewer.pause().stop().destroy();
        viewer = Robolectric.buildActivity(ImageViewer.class, imageScreen).setup();
        imageScreen = null;
        return picture();
    }

    /** The picture the open image viewer shows, once loaded: "<source> <width>x<height>", or "none". */
    public String picture() {
        ImageViewer shown = viewer.get();
        long end = System.currentTimeMillis() + 10000;
        while (!(shown.gestureImageView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!(shown.gestureImageView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return "none";
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) shown.gestureImageView.getDrawable()).getBitmap();
        String source = shown.images != null ? (String) shown.images.get(shown.currentIndex) : shown.getIntent().getStringExtra("pic");
        return source + " " + bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * The user flings a finger left or right across the conversation list, or across the picture of
     * the open image viewer (onViewer), as on the glass: the touch events go through the activity's
     * window. Lets the app act; returns the picture the viewer shows then (null for the list).
     */
    public String fling(boolean left, boolean onViewer) {
        android.app.Activity front = onViewer ? viewer.get() : activity;
        View target = onViewer ? viewer.get().gestureImageView : activity.findViewById(ViewIds.conversationList);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float y = at[1] + target.getHeight() / 2f;
        float from = at[0] + target.getWidth() * (left ? 0.9f : 0.1f);
        float to = at[0] + target.getWidth() * (left ? 0.1f : 0.9f);
        long t = android.os.SystemClock.uptimeMillis();
        front.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++)
            front.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        front.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, to, y, 0));
        if (onViewer) return picture();
        sleep(300);
        waitSpoken(3000);
        return null;
    }

    /** The Insteon hub on the home network: its stand-in listens on 127.0.0.1, a free port. */
    private void startHub() {
        try {
            hub = com.mellano.standin.InsteonHub.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void waitFor(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the app did not get ready");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
