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
        RecognizerManager.recognition = null;
        startContacts();
        Robolectric.setupContentProvider(com.mellano.standin.SmsProvider.class, com.mellano.standin.SmsProvider.SMS_AUTHORITY);
        Robolectric.setupContentProvider(com.mellano.standin.SmsProvider.class, com.mellano.standin.SmsProvider.MMS_AUTHORITY);
        startCalendar();
        startMusic();
        startApps();
        startBookmarks();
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
                    if (fired != null && alarm.getIntervalMs() > 0) due = Math.max(due, fired + alarm.getIntervalMs());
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
            alarms.fireAlarm(next);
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
    }

    /** The start's clock: the machine's, plus the minutes waited. */
    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private long clockOffset;
    private final java.util.Map<Object, Long> alarmDue = new java.util.HashMap<>();
    private final java.util.Map<android.app.PendingIntent, Long> lastFired = new java.util.HashMap<>();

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

    /** The job console, opened as Android opens the app's ConsoleActivity; its rows, top to bottom. */
    public List<String> console() {
        if (console == null) console = Robolectric.buildActivity(ConsoleActivity.class).setup();
        else console.get().loadConsole();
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
        // The SMS mode waits for the inbox (5 s) and between announcement and text (3 s), then asks.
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

    /** The user changes a setting on the settings screen (e.g. UseProfiles Yes). */
    public void setting(String key, String value) {
        activity.db.saveState(key, value);
        if (BackgroundService.currentState != null) BackgroundService.currentState.saveState(key, value);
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
        List<String> rows = screen();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).toLowerCase().contains(rowText.toLowerCase())) {
                ActivityMain.access$6700(activity, i, "LEFT");
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no row shows " + rowText);
    }

    /** The user swipes the newest list row holding the text (any case) to the right. */
    public void swipeRight(String rowText) {
        List<String> rows = screen();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).toLowerCase().contains(rowText.toLowerCase())) {
                ActivityMain.access$6700(activity, i, "RIGHT");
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

    /** The activity the app started for a result (a picker) returns OK with the data. */
    public void activityResult(int requestCode, Intent data) {
        ((ActivityMain) activity).onActivityResult(requestCode, android.app.Activity.RESULT_OK, data);
        waitSpoken(5000);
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

    /** The Intents the app started or broadcast since the last call. */
    public List<Intent> intents() {
        List<Intent> out = new ArrayList<>();
        ShadowApplication shadowApp = shadowOf(app);
        Intent next;
        out.addAll(pendingStarts);
        pendingStarts.clear();
        while ((next = shadowApp.getNextStartedActivity()) != null) out.add(next);
        while ((next = shadowApp.getNextStartedService()) != null) out.add(next);
        out.addAll(shadowApp.getBroadcastIntents());
        shadowApp.clearBroadcastIntents();
        return out;
    }

    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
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
