package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.speech.recognition.RuleParse;

/**
 * The background service: it owns the grammar engine (through RecognizerManager and the
 * service-side voice modes), the AVX job engine that delivers incoming messages, the settings
 * store and the feed checkers. The activity binds to it and reaches the grammar engine through
 * the IBackgroundService binder; the modes built here speak and listen through this service.
 * The statics publish the one running service and its parts under the names callers use.
 */
public class BackgroundService extends Service {
	static final String TAG = "bullet";
	public static final String ACTION = "com.mellano.voicerec.BACKGROUND_SERVICE";

	// The running service, under each name callers use for it
	public static BackgroundService instance;
	public static BackgroundService serviceInstance;
	public static BackgroundService context;
	public static BackgroundService service;
	public static BackgroundService runtime;
	public static BackgroundService smsMode;
	public static BackgroundService serviceManager;
	public static BackgroundService reminderManager;
	public static BackgroundService messageService;
	public static BackgroundService logger;
	public static BackgroundService reporter;
	public static BackgroundService remoteLog;
	public static BackgroundService contactSource;
	public static BackgroundService xmppSender;
	public static BackgroundService ui;
	public static Handler handler;
	public static Handler serviceHandler;

	// The grammar engine's manager, also read as the holder of the shared helpers and modes
	public static RecognizerManager recognizer;
	public static RecognizerManager app;
	public static RecognizerManager appDatabase;
	public static RecognitionState recognitionState;

	// The settings store
	public static BulletProofDatabase db;
	public static BulletProofDatabase database;
	public static BulletProofDatabase settings;
	public static BulletProofDatabase settingsDb;
	public static BulletProofDatabase options;
	public static BulletProofDatabase currentState;

	// The job engine's message queues
	public static MessageQueue queue;
	public static MessageQueue messageQueue;
	public static MessageQueue jobQueue;
	public static MessageQueue queueManager;
	public static MessageQueue jobManager;
	public static AVXJob serviceJob;

	// Sensors and background checkers
	public static ProximitySensorController proximity;
	public static ProximitySensorController proximitySensor;
	public static ProximitySensorController proximityMonitor;
	public static EmailMonitor emailChecker;
	public static FacebookFeedPoller facebookChecker;
	public static PlusFeedChecker plusChecker;
	public static TwitterFeedManager streamManager;

	public static volatile boolean servicesReady = false;
	public static volatile boolean voiceReady = false;
	public static volatile boolean startupComplete = false;
	public static volatile boolean listening = false;
	public static boolean debugCrash = false;
	public static boolean bypassJobs = false;

	public AudioManager audioManager;
	public UiModeManager uiModeManager;
	public AVXSubsystemMgr subsystemManager;
	public ProximitySensorListener proximityListener;
	public PlusClient plusClient;
	public VoiceMode emailMode;
	/** The mode whose dialog the service is running; the job engine reads it. */
	public VoiceMode currentMode;
	public boolean commandRunning = false;
	public int loadProgress = 0;

	private final RemoteCallbackList callbacks = new RemoteCallbackList();
	private final ServiceBinder binder = new ServiceBinder();
	private final HashMap pendingSpeech = new HashMap();
	private TextToSpeech tts;
	private boolean ttsReady = false;
	private SpeechRecognizer speechRecognizer;
	private VoiceResultListener listeningMode;
	private PowerManager.WakeLock wakeLock;
	private boolean busy = false;
	private boolean monitoring = true;
	/** Incoming messages are only announced in the status bar while this is set. */
	public boolean notifyOnly = false;
	private int utteranceCount = 0;
	private int taskCount = 0;
	private final StringBuffer logBuffer = new StringBuffer();

	@Override
	public void onCreate() {
		super.onCreate();
		setInstance(this);
		handler = serviceHandler = new Handler(Looper.getMainLooper());
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		recognitionState = new RecognitionState();
		setDatabase(new BulletProofDatabase(this));
		debugCrash = false;
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				ttsReady = status == TextToSpeech.SUCCESS;
			}
		});
		tts.setOnUtteranceProgressListener(new SpeechProgress());
		// The manager starts its own init thread, which waits for servicesReady below.
		new RecognizerManager(this);
		app = appDatabase = recognitionState.recognizer = recognizer;
		startServices();
	}

	/**
	 * Publishes the running service under every name callers read it by.
	 */
	static void setInstance(BackgroundService svc) {
		instance = serviceInstance = context = service = runtime = svc;
		smsMode = serviceManager = reminderManager = messageService = svc;
		logger = reporter = remoteLog = contactSource = xmppSender = ui = svc;
	}

	static void setDatabase(BulletProofDatabase store) {
		db = database = settings = settingsDb = options = currentState = store;
	}

	/**
	 * Starts the job engine, the sensors and the feed checkers on a worker thread, then lets the
	 * recognizer manager go on with its databases and modes.
	 */
	private void startServices() {
		new Thread(new Runnable() {
			public void run() {
				try {
					startPart("job engine", new Runnable() {
						public void run() {
							subsystemManager = new AVXSubsystemMgr(BackgroundService.this);
							MessageQueue q = new MessageQueue(subsystemManager);
							queue = messageQueue = jobQueue = queueManager = jobManager = q;
						}
					});
					handler.post(new Runnable() {
						public void run() {
							startPart("proximity", new Runnable() {
								public void run() {
									proximity = proximitySensor = proximityMonitor = new ProximitySensorController(BackgroundService.this);
									proximityListener = new ProximitySensorListener(BackgroundService.this);
									// the listener follows the monitoring state, on from the start
									proximityListener.setActive(monitoring);
								}
							});
						}
					});
					startPart("Facebook checker", new Runnable() {
						public void run() {
							facebookChecker = new FacebookFeedPoller(BackgroundService.this);
						}
					});
					startPart("Google+ checker", new Runnable() {
						public void run() {
							plusChecker = new PlusFeedChecker(BackgroundService.this);
						}
					});
					startPart("Twitter stream", new Runnable() {
						public void run() {
							streamManager = new TwitterFeedManager(BackgroundService.this);
						}
					});
					startPart("e-mail checker", new Runnable() {
						public void run() {
							emailChecker = new EmailMonitor(BackgroundService.this);
						}
					});
				} finally {
					// The recognizer manager waits for this before building its databases and modes.
					servicesReady = true;
				}
			}
		}).start();
	}

	/**
	 * Starts one part of the service; a part that fails is logged and the others still start.
	 */
	private void startPart(String name, Runnable part) {
		try {
			part.run();
		} catch (Throwable t) {
			logMessage("Failed to start " + name + ": " + t, Log.ERROR);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The widget's wake area starts the service with WakeModeStateToggle=1.
		if (intent != null && intent.getIntExtra("WakeModeStateToggle", 0) == 1 && db != null) {
			String wake = db.getState("WakeUpMode");
			db.saveState("WakeUpMode", "On".equals(wake) ? "Off" : "On");
			refreshReminders();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		if (plusChecker != null) {
			plusChecker.stop();
		}
		if (streamManager != null) {
			streamManager.stop();
		}
		if (facebookChecker != null) {
			facebookChecker.cancelAlarm();
		}
		if (proximityListener != null) {
			proximityListener.deactivate();
		}
		if (speechRecognizer != null) {
			speechRecognizer.destroy();
			speechRecognizer = null;
		}
		if (tts != null) {
			tts.shutdown();
		}
		callbacks.kill();
		releaseWakeLock();
		servicesReady = false;
		voiceReady = false;
		if (instance == this) {
			setInstance(null);
		}
		super.onDestroy();
	}

	// ------------------------------------------------------------------ state

	public static boolean isRunning() {
		return instance != null && servicesReady;
	}

	/**
	 * Idle means started, with no message being handled and no command running.
	 */
	public static boolean isServiceIdle() {
		return instance != null && startupComplete && !instance.busy && !instance.commandRunning;
	}

	public static boolean isConnected() {
		if (instance == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Google+ works through the gateway module; it is available when that package is installed.
	 */
	public static boolean isPlusAvailable() {
		if (instance == null) {
			return false;
		}
		try {
			instance.getPackageManager().getPackageInfo(PlusClient.GATEWAY_PACKAGE, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * One message job at a time is handed to the modes; the busy flag holds the others.
	 */
	public synchronized boolean isBusy() {
		return busy;
	}

	public synchronized void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void setLoadProgress(int progress) {
		loadProgress = progress;
		synchronized (callbacks) {
			int n = callbacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					((IBackgroundServiceCallback) callbacks.getBroadcastItem(i)).onProgress(progress);
				} catch (RemoteException e) {
				}
			}
			callbacks.finishBroadcast();
		}
	}

	public void setMonitoring(boolean monitoring) {
		this.monitoring = monitoring;
		if (proximityListener != null) {
			proximityListener.setActive(monitoring);
		}
	}

	public void onProfileChanged(boolean defer) {
		notifyProfileChanged(BulletProofDatabase.currentProfileId);
		if (!defer && recognizer != null) {
			recognizer.refreshGlobalState();
		}
	}

	public void notifyProfileChanged(String profileId) {
		logMessage("Profile changed: " + (profileId == null ? "1" : profileId));
		refreshReminders();
	}

	/**
	 * Re-renders the home-screen widget, which shows the next calendar reminder, and sets the alarm
	 * that rings the next voice reminder, action or alarm (ReminderReceiver) when it comes due.
	 */
	public void refreshReminders() {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.setComponent(new ComponentName(this, EVAWidget.class));
		int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, EVAWidget.class));
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(update);
		try {
			long now = System.currentTimeMillis();
			ArrayList events = new CalendarManager(this).getEvents(null, null, null, 1, now, 0,
					"title IN ('Reminder','Action','Alarm') AND begin>?", new String[] { Long.toString(now) }, null);
			if (events.isEmpty()) return;
			CalendarEvent next = (CalendarEvent) events.get(0);
			Intent ring = new Intent(this, ReminderReceiver.class);
			if (next.id.length() < 10) ring.putExtra("reminderRecNum", Integer.parseInt(next.id));
			else ring.putExtra("reminderRecNumString", next.id);
			PendingIntent sender = PendingIntent.getBroadcast(this, 13001, ring, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next.begin.getTime(), sender);
		} catch (Exception e) {
			logException(e);
		}
	}

	public void refreshAccounts() {
		if (recognizer != null && recognizer.xmppAccountDatabase != null) {
			final XmppAccountDatabase accounts = recognizer.xmppAccountDatabase;
			// the chat accounts log in (or out) off the caller's thread, then the contacts reload
			new Thread(new Runnable() {
				public void run() {
					XmppConnector.get(BackgroundService.this).connectAll(accounts);
					accounts.loadContacts();
				}
			}).start();
		}
	}

	// ------------------------------------------------------------------ wake lock and tasks

	public synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voicerec:service");
			wakeLock.setReferenceCounted(false);
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * A receiver's background task keeps the device awake until the last one ends.
	 */
	public synchronized void beginTask() {
		taskCount++;
		acquireWakeLock();
	}

	public synchronized void endTask() {
		if (taskCount > 0) {
			taskCount--;
		}
		if (taskCount == 0) {
			releaseWakeLock();
		}
	}

	public void stopLocationChecks() {
		// The reminder checks found nothing left to watch: let the device sleep again.
		releaseWakeLock();
		logMessage("LOC:Location checks stopped");
	}

	// ------------------------------------------------------------------ logging

	public void log(String message) {
		logMessage(message);
	}

	public void writeLog(String message) {
		logMessage(message);
	}

	public void logMessage(String message) {
		if (message == null) {
			message = "null";
		}
		Log.d(TAG, message);
		synchronized (logBuffer) {
			logBuffer.append(message).append('\n');
			if (logBuffer.length() > 64000) {
				logBuffer.delete(0, logBuffer.length() - 32000);
			}
		}
		if (serviceJob != null) {
			serviceJob.appendOutput(message);
		}
	}

	/**
	 * Levels follow android.util.Log: ERROR and above also go to the error log.
	 */
	public void logMessage(String message, int level) {
		if (level >= Log.ERROR) {
			Log.e(TAG, String.valueOf(message));
		}
		logMessage(message);
	}

	public void logXmppMessage(String message) {
		logMessage("XMPP>" + message);
	}

	public void logException(Exception ex) {
		if (ex == null) {
			return;
		}
		StringBuffer details = new StringBuffer(String.valueOf(ex));
		for (StackTraceElement el : ex.getStackTrace()) {
			details.append("\n").append(el.toString());
		}
		logMessage(details.toString(), Log.ERROR);
	}

	public void logError(Exception ex) {
		logException(ex);
	}

	public void logError(String message) {
		logMessage(message, Log.ERROR);
	}

	public void reportError(Exception ex) {
		logException(ex);
	}

	public void reportException(Exception ex) {
		logException(ex);
	}

	public void handleException(Exception ex) {
		logException(ex);
	}

	public void reportMessage(String message) {
		logMessage(message);
	}

	public void reportStatus(String status) {
		showStatusMessage(status);
	}

	/**
	 * A message for the user: logged, and passed to every registered client.
	 */
	public void showMessage(String message) {
		logMessage(message);
		synchronized (callbacks) {
			int n = callbacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					((IBackgroundServiceCallback) callbacks.getBroadcastItem(i)).onMessage(message);
				} catch (RemoteException e) {
				}
			}
			callbacks.finishBroadcast();
		}
	}

	public void showStatusMessage(String message) {
		showMessage(message);
	}

	public void showError(String message) {
		logError(message);
		showMessage(message);
	}

	/**
	 * A short note shown on screen; a level below zero only logs it.
	 */
	public void notifyUser(String message, int level) {
		notifyUser(message, level, null);
	}

	public void notifyUser(String message, int level, VoiceResultListener listener) {
		if (level < 0) {
			logMessage(message);
			return;
		}
		final String text = message;
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(BackgroundService.this, text, Toast.LENGTH_SHORT).show();
			}
		});
		showMessage(message);
	}

	public void onTaskerTaskSent() {
		showMessage("Tasker task sent");
	}

	// ------------------------------------------------------------------ the job engine's UI lines

	/**
	 * The lines of a REQUEST job are run as one spoken command.
	 */
	public void joinLines(ArrayList lines) {
		StringBuffer buff = new StringBuffer();
		for (Object line : lines) {
			if (buff.length() > 0) {
				buff.append(' ');
			}
			buff.append(line);
		}
		ArrayList command = new ArrayList();
		command.add(buff.toString());
		runCommands(command);
	}

	/**
	 * The lines of an AUTOREQUEST job are run as separate commands, one after the other.
	 */
	public void splitMessages(ArrayList lines, boolean automatic) {
		for (Object line : lines) {
			ArrayList command = new ArrayList();
			command.add(line);
			if (!runCommands(command) && automatic) {
				logMessage("No command matched: " + line);
			}
		}
	}

	public void printLine(String line, int color) {
		showMessage(line);
	}

	public void sendLine(String line, int color, VoiceResultListener listener) {
		speak(line, 0, listener);
	}

	// ------------------------------------------------------------------ commands

	/**
	 * Runs spoken or queued phrases through the grammars of the service-side modes, the way the
	 * activity does with recognized speech: the first phrase that parses is handed to the mode that
	 * parsed it. Returns whether a mode handled a phrase.
	 */
	public boolean runCommands(ArrayList phrases) {
		RecognitionManager parser = RecognizerManager.recognition;
		if (parser == null || recognizer == null || !recognizer.ready) {
			return false;
		}
		try {
			for (Object phraseObj : phrases) {
				String phrase = String.valueOf(phraseObj);
				Vector parses = parser.recognize(phrase, null, false);
				if (parses == null || parses.size() == 0) {
					parses = parser.recognize(phrase, null, true);
				}
				if (parses == null || parses.size() == 0) {
					parses = parser.recognizeFallback(phrase);
					parser.clearSecondPass();
				}
				if (parses == null || parses.size() == 0) {
					continue;
				}
				VoiceMode mode = (VoiceMode) ((Object[]) parses.get(0))[1];
				Vector modeParses = new Vector();
				for (Iterator it = parses.iterator(); it.hasNext();) {
					Object[] parseAndMode = (Object[]) it.next();
					if (parseAndMode[1] == mode) {
						modeParses.add((RuleParse) parseAndMode[0]);
					}
				}
				currentMode = mode;
				try {
					if (mode.processParseResults(phrase, modeParses, recognizer.testOnly)) {
						return true;
					}
				} catch (Exception e) {
					// this copy of the mode only parses (it answers on the screen, e.g. MathMode):
					// the screen, when it is up, runs the request as if it had been said
					if (ActivityMain.instance == null || !ActivityMain.serviceConnected) {
						throw e;
					}
					ActivityMain.instance.processCommands(new ArrayList(java.util.Arrays.asList(phrase)), 0);
					return true;
				}
			}
		} catch (Exception e) {
			logException(e);
		}
		return false;
	}

	/**
	 * A mode's follow-up commands ("reply ...", "dial ...") run in the activity when it is up, whose
	 * modes carry on the dialog on screen (the message that handed them on is then done); else in
	 * the service's own modes.
	 */
	public boolean processCommands(ArrayList phrases) {
		ActivityMain activity = ActivityMain.instance;
		if (activity != null && ActivityMain.serviceConnected) {
			VoiceMode handing = currentMode;
			activity.processCommands(phrases, 0);
			if (handing != null) {
				handing.messageProcessingCompleted();
			}
			return true;
		}
		return runCommands(phrases);
	}

	/**
	 * Leaving car mode: the car UI mode is switched off, and the driving-related monitoring
	 * stops unless the caller keeps it.
	 */
	public void stopCarMode(boolean stopMonitoring) {
		if (uiModeManager != null) {
			uiModeManager.disableCarMode(0);
		}
		if (db != null) {
			db.saveState("InCarMode", "Off");
		}
		if (stopMonitoring) {
			setMonitoring(false);
		}
		showMessage("Car mode stopped");
	}

	public void notifyInCarMode(ArrayList display) {
		// a wave in car mode ("On" hands no lines): the screen listens, as for a wave it feels itself
		if (display == null) {
			if (ActivityMain.instance != null) {
				ActivityMain.instance.activateByProximity();
			}
			return;
		}
		StringBuffer buff = new StringBuffer();
		for (Object line : display) {
			if (buff.length() > 0) {
				buff.append(", ");
			}
			buff.append(line);
		}
		speak(buff.toString(), 0, null);
	}

	public void onShakeDetected() {
		String action = db == null ? null : db.getState("ShakeActivity");
		if (action == null || action.equals("") || action.equals("Off")) {
			return;
		}
		ArrayList command = new ArrayList();
		command.add(action);
		runCommands(command);
	}

	/**
	 * Contacts for the chat lists: the logged-in chat accounts' roster contacts, one row per contact,
	 * [account address>contact address, display name, contact address].
	 */
	public ArrayList loadContacts(String selection) {
		return XmppConnector.get(this).contacts();
	}

	/**
	 * Chat messages go out through the chat account of the recipient id (XmppConnector).
	 */
	public void send(String recipient, String message) {
		XmppConnector.get(this).send(recipient, message);
	}

	// ------------------------------------------------------------------ speech

	class SpeechProgress extends UtteranceProgressListener {
		public void onStart(String utteranceId) {
		}

		public void onDone(String utteranceId) {
			speechDone(utteranceId);
		}

		public void onError(String utteranceId) {
			speechDone(utteranceId);
		}
	}

	private void speechDone(String utteranceId) {
		Object[] pending;
		boolean idle;
		synchronized (pendingSpeech) {
			pending = (Object[]) pendingSpeech.remove(utteranceId);
			idle = pendingSpeech.isEmpty();
		}
		if (idle && audioManager != null) {
			audioManager.abandonAudioFocus(null);
		}
		if (pending != null && pending[0] != null) {
			((VoiceResultListener) pending[0]).speechCompleted(((Integer) pending[1]).intValue());
		}
	}

	/**
	 * Speaks the text; when it has been spoken the listener's speechCompleted gets the id.
	 */
	public void speak(String text, int id, VoiceResultListener listener) {
		speakMessage(text, id, listener, 0, null, null, null, null, null);
	}

	/**
	 * Speaks the text in the given locale (the default when null), queued after what is being
	 * spoken when queueMode is TextToSpeech.QUEUE_ADD. The remaining arguments carry a display
	 * title and extras for a bound client; the message is shown to the clients.
	 */
	public void speakMessage(String text, int id, VoiceResultListener listener, int queueMode, String title,
			Object extra1, Object extra2, Locale locale, Object extra3) {
		if (text == null) {
			text = "";
		}
		if (listener instanceof VoiceMode) {
			currentMode = (VoiceMode) listener;
		}
		showMessage(title == null ? text : title + ": " + text);
		// a card of a mode's list (a feed post) is a row of the screen's list too, whose own copy of
		// the mode takes its taps and swipes
		ActivityMain activity = ActivityMain.instance;
		if (activity != null && extra1 instanceof VoiceMode && extra2 instanceof String) {
			activity.showList(new ArrayList(java.util.Arrays.asList((title == null ? "" : title) + text)), queueMode,
					activity.getMode(((VoiceMode) extra1).modeIdentifier), (String) extra2);
		}
		String utteranceId;
		synchronized (pendingSpeech) {
			utteranceId = "svc" + (++utteranceCount);
			pendingSpeech.put(utteranceId, new Object[] { listener, Integer.valueOf(id) });
		}
		if (tts == null || !ttsReady && !isTextToSpeechAvailable()) {
			speechDone(utteranceId);
			return;
		}
		if (locale != null) {
			tts.setLanguage(locale);
		}
		int mode = queueMode == TextToSpeech.QUEUE_ADD ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
		// a card's text may carry links and line breaks as HTML: the words are spoken
		if (tts.speak(text.indexOf('<') >= 0 ? android.text.Html.fromHtml(text).toString() : text, mode, null, utteranceId) != TextToSpeech.SUCCESS) {
			speechDone(utteranceId);
		}
		if (locale != null) {
			tts.setLanguage(Locale.getDefault());
		}
	}

	private boolean isTextToSpeechAvailable() {
		try {
			return tts.getEngines() != null;
		} catch (Exception e) {
			return false;
		}
	}

	public void stopSpeech() {
		if (tts != null) {
			tts.stop();
		}
	}

	/**
	 * Listens once; the recognized phrases go to the listener's handleVoiceResults, or an empty
	 * list when nothing was heard.
	 */
	public void startListening(VoiceResultListener listener) {
		listeningMode = listener;
		if (listener instanceof VoiceMode) {
			currentMode = (VoiceMode) listener;
		}
		handler.post(new Runnable() {
			public void run() {
				try {
					if (speechRecognizer == null) {
						speechRecognizer = SpeechRecognizer.createSpeechRecognizer(BackgroundService.this);
						speechRecognizer.setRecognitionListener(new ServiceRecognitionListener());
					}
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
					listening = true;
					speechRecognizer.startListening(intent);
					if (listeningMode != null) {
						listeningMode.speechReady();
					}
				} catch (Exception e) {
					listening = false;
					logException(e);
					deliverResults(new ArrayList());
				}
			}
		});
	}

	public void haltRecognition() {
		if (recognitionState != null) {
			recognitionState.cancelRequested = true;
		}
		listening = false;
		listeningMode = null;
		if (speechRecognizer != null) {
			handler.post(new Runnable() {
				public void run() {
					if (speechRecognizer != null) {
						speechRecognizer.cancel();
					}
				}
			});
		}
	}

	private void deliverResults(ArrayList results) {
		listening = false;
		VoiceResultListener target = listeningMode;
		listeningMode = null;
		if (target != null) {
			target.handleVoiceResults(results);
		}
	}

	class ServiceRecognitionListener implements RecognitionListener {
		public void onReadyForSpeech(Bundle params) {
		}

		public void onBeginningOfSpeech() {
		}

		public void onRmsChanged(float rmsdB) {
		}

		public void onBufferReceived(byte[] buffer) {
		}

		public void onEndOfSpeech() {
		}

		public void onError(int error) {
			deliverResults(new ArrayList());
		}

		public void onResults(Bundle results) {
			ArrayList matches = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			deliverResults(matches == null ? new ArrayList() : matches);
		}

		public void onPartialResults(Bundle partialResults) {
		}

		public void onEvent(int eventType, Bundle params) {
		}
	}

	// ------------------------------------------------------------------ what the modes show and say

	/**
	 * A line for the conversation on screen: passed to every registered client with its style
	 * (1 = the user's words, 0 = a reply), and logged.
	 */
	public void display(String text, int style) {
		logMessage(text);
		synchronized (callbacks) {
			int n = callbacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					((IBackgroundServiceCallback) callbacks.getBroadcastItem(i)).onMessageWithLevel(text, style);
				} catch (RemoteException e) {
				}
			}
			callbacks.finishBroadcast();
		}
	}

	public void addTranscript(String text, int style) { display(text, style); }
	public void addDialog(String text, int style) { display(text, style); }
	public void echo(String text, int style) { display(text, style); }
	public void showText(String text, int style) { display(text, style); }
	public void showUtterance(String text, int style) { display(text, style); }

	/**
	 * Shows a message for a mode without speaking it; the title goes in front when there is one.
	 */
	public void displayMessage(String text, int style, VoiceMode mode, String title) {
		if (mode != null) {
			currentMode = mode;
		}
		display(title == null || title.equals("") ? text : title + ": " + text, style);
	}

	public void display(String text, int style, VoiceMode mode, String title) { displayMessage(text, style, mode, title); }
	public void addCardText(String text, int style, VoiceMode mode, String title) { displayMessage(text, style, mode, title); }

	/**
	 * Shows the rows of a list for a mode, under its title.
	 */
	public void addListItems(ArrayList items, int style, VoiceMode mode, String title, int start, String action) {
		displayMessage(title, style, mode, null);
		for (int i = start; i < items.size(); i++) {
			Object item = items.get(i);
			display(item instanceof String[] ? TextUtil.join(new ArrayList(java.util.Arrays.asList((String[]) item))) : String.valueOf(item), style);
		}
	}

	/**
	 * Speaks a prompt card for a mode and shows its text; the mode hears when it was spoken.
	 */
	public void addPromptCard(String card, int id, VoiceMode mode, int style, String displayText, VoiceResultListener listener, String title) {
		displayMessage(displayText, style, mode, title);
		speak(card, id, listener);
	}

	// Replies spoken for a mode
	public void respond(String text, int id, VoiceResultListener listener) { speak(text, id, listener); }
	public void sendResponse(String text, int id, VoiceResultListener listener) { speak(text, id, listener); }
	public void showResponse(String text, int id, VoiceResultListener listener) { speak(text, id, listener); }
	public void speakResponse(String text, int id, VoiceResultListener listener) { speak(text, id, listener); }

	// Speaking with a display title, under the names the modes use (see speakMessage)
	public void addCard(String text, int id, VoiceResultListener listener, int queueMode, String title, Object extra1,
			Object extra2, Locale locale, Object extra3) {
		speakMessage(text, id, listener, queueMode, title, extra1, extra2, locale, extra3);
	}

	public void readMessage(String text, int id, VoiceResultListener listener, int queueMode, String title, Object extra1,
			Object extra2, Locale locale, Object extra3) {
		speakMessage(text, id, listener, queueMode, title, extra1, extra2, locale, extra3);
	}

	public void speakWithDisplay(String text, int id, VoiceResultListener listener, int queueMode, String title,
			Object extra1, Object extra2, Locale locale, Object extra3) {
		speakMessage(text, id, listener, queueMode, title, extra1, extra2, locale, extra3);
	}

	public void speakLocalized(String text, int id, VoiceResultListener listener, Locale locale, Object extra) {
		speakMessage(text, id, listener, 0, null, null, null, locale, extra);
	}

	public void sendMessage(String message) {
		showMessage(message);
	}

	// Listening for a mode, and commands handed over as recognized text
	public void listen(VoiceResultListener listener) { startListening(listener); }
	public boolean executeCommands(ArrayList phrases) { return processCommands(phrases); }
	public boolean handleCommand(ArrayList phrases) { return processCommands(phrases); }
	public boolean processResults(ArrayList phrases) { return processCommands(phrases); }
	public boolean submitVoiceResults(ArrayList phrases) { return processCommands(phrases); }

	// Stopping input or output
	public void haltInput() { haltRecognition(); }
	public void suspendInput() { haltRecognition(); }
	public void muteRecognition() { haltRecognition(); }
	public void muteSpeech() { stopSpeech(); }
	public void pauseSpeech() { stopSpeech(); }

	/**
	 * The speech volume as a fraction of the stream's maximum.
	 */
	public void setVolume(float fraction) {
		if (audioManager == null) {
			return;
		}
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = Math.round(Math.max(0f, Math.min(1f, fraction)) * max);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	public void playBeep() {
		try {
			android.media.ToneGenerator tone = new android.media.ToneGenerator(AudioManager.STREAM_MUSIC, 80);
			tone.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 150);
		} catch (Exception e) {
			logException(e);
		}
	}

	/**
	 * Music and other sounds pause while the service speaks (transient audio focus).
	 */
	public void pauseMusic() {
		if (audioManager != null) {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}

	/**
	 * An incoming message is about to be spoken or shown: the screen comes forward and other
	 * sounds pause.
	 */
	public void prepareSpeech() {
		notifyOnly = false;
		bringToFront();
		pauseMusic();
	}

	public void enterSpeechMode() { prepareSpeech(); }
	public void stopNotificationTone() { prepareSpeech(); }

	public void bringToFront() {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.setComponent(new ComponentName(getPackageName(), getPackageName() + ".ActivityMain"));
		launch.putExtra("BringFront", true);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		try {
			startActivity(launch);
		} catch (Exception e) {
			logException(e);
		}
	}

	public void showHome() {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
	}

	/**
	 * The message is only announced in the status bar, not spoken.
	 */
	public void showNotification(boolean notify) {
		notifyOnly = notify;
		if (!notify) {
			return;
		}
		android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		String channel = "messages";
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new android.app.NotificationChannel(channel, "Messages",
					android.app.NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.setComponent(new ComponentName(getPackageName(), getPackageName() + ".ActivityMain"));
		launch.putExtra("BringFront", true);
		android.app.PendingIntent pending = android.app.PendingIntent.getActivity(this, 0, launch,
				android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
		android.app.Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= 26
				? new android.app.Notification.Builder(this, channel) : new android.app.Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("New message")
				.setContentText("A new message has arrived").setContentIntent(pending).setAutoCancel(true);
		nm.notify(1, builder.build());
	}

	public void setBackgroundMode(boolean notify) { showNotification(notify); }
	public void setNotifyOnly(boolean notify) { showNotification(notify); }
	public void leaveAlertMode(boolean notify) { showNotification(notify); }
	public void prepareAudio(boolean notify) { showNotification(notify); }

	// ------------------------------------------------------------------ console data

	/**
	 * "getConsoleDisplay" gives the job engine's status report; other requests read a setting.
	 */
	public String getData(String request) {
		if ("getConsoleDisplay".equals(request)) {
			return subsystemManager == null ? "" : subsystemManager.getStatusReport();
		}
		return db == null ? null : db.getState(request);
	}

	/**
	 * "getJobLog" gives the log of the job with the given number (-1 = this service's own job).
	 */
	public String getDataWithArg(String request, String argument) {
		if ("getJobLog".equals(request)) {
			if (subsystemManager == null) {
				return "";
			}
			try {
				return subsystemManager.getJobLog(Integer.parseInt(argument.trim()));
			} catch (NumberFormatException e) {
				return "Job not running or no log found";
			}
		}
		return db == null ? null : db.readState(argument + ":" + request, false);
	}

	// ------------------------------------------------------------------ message queue

	/**
	 * The job engine's queues as the modes and checkers use them. Queue names are grouped by
	 * prefix ("SMS:", "EMAIL:", ...); a name without a colon is one queue.
	 */
	public static class MessageQueue {
		final AVXSubsystemMgr manager;

		MessageQueue(AVXSubsystemMgr manager) {
			this.manager = manager;
		}

		public AVXJob enqueue(String queueName, String jobName, String type, Bundle extras) {
			return manager.submitJob(queueName, jobName, type, extras);
		}

		public AVXJob addJob(String queueName, String jobName, String type, Bundle extras) {
			return enqueue(queueName, jobName, type, extras);
		}

		public AVXJob submitJob(String queueName, String jobName, String type, Bundle extras) {
			return enqueue(queueName, jobName, type, extras);
		}

		public AVXJob requeue(String queueName, String jobName, String type, Bundle extras, int priority) {
			return manager.submitJobWithPriority(queueName, jobName, type, extras, priority);
		}

		/**
		 * Holds or releases every queue with the prefix (or the one named queue).
		 */
		public void hold(String prefix, boolean hold) {
			manager.setQueueHeldAll(prefix, hold);
		}

		public void holdPrefix(String prefix, boolean hold) {
			hold(prefix, hold);
		}

		public void holdMessages(String prefix, boolean hold) {
			hold(prefix, hold);
		}

		public void holdSource(String queueName, boolean hold) {
			hold(queueName, hold);
		}

		public void holdForViewing(String queueName, boolean hold) {
			hold(queueName, hold);
		}

		/**
		 * Holds or releases a whole subsystem, e.g. "REQUESTS".
		 */
		public boolean hold(String subsystem, boolean hold, boolean ignoreJobs) {
			return manager.holdSubsystem(subsystem, hold, ignoreJobs);
		}

		public void setEnabled(String queueName, boolean enabled) {
			manager.setQueueHeld(queueName, !enabled);
		}

		/**
		 * Drops the waiting messages of the queues with this prefix; the one being handled goes
		 * on.
		 */
		public void discard(String prefix, String userName) {
			manager.dequeueJobsMatching(prefix, userName);
		}

		public void discardMessages(String prefix, String userName) {
			discard(prefix, userName);
		}

		/**
		 * Drops the waiting messages of a queue; with includeActive also ends the ones running.
		 */
		public void clearQueue(String queueName, boolean includeActive) {
			if (includeActive) {
				for (Object jobObj : manager.getJobsForQueue(queueName)) {
					AVXJob job = (AVXJob) jobObj;
					if (job.getJobStatus() == 4 || job.getJobStatus() == 5) {
						manager.completeJob(job.getJobNumber(), "BackgroundService");
					}
				}
			}
			String prefix = queueName.contains(":") ? queueName.substring(0, queueName.indexOf(':') + 1) : queueName;
			manager.dequeueJobsMatching(queueName.equals(prefix) ? prefix : queueName, "BackgroundService");
		}
	}

	// ------------------------------------------------------------------ binder

	/**
	 * The binder the activity gets: the grammar calls go to the recognizer manager's server-side
	 * methods; the others work on the settings, the job engine and the speech of this service.
	 */
	class ServiceBinder extends IBackgroundService.Stub {
		private RecognizerManager manager() {
			// Calls that arrive while the service is still starting wait for the manager.
			while (recognizer == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			return recognizer;
		}

		public void loadGrammar(String grammarName, String modeName, int modeIdentifier, String[] keywords) {
			manager().loadGrammar(grammarName, modeName, modeIdentifier, keywords);
		}

		public void loadGrammarFromText(String grammarName, String grammarText, String modeName, int modeIdentifier,
				String[] keywords) {
			manager().loadGrammarWithKeywords(grammarName, grammarText, modeName, modeIdentifier, keywords);
		}

		public boolean enableGrammar(String modeName, String grammarName, boolean enable) {
			return manager().enableGrammar(modeName, grammarName, enable);
		}

		public Intent recognize(String text, String expectedRule, boolean attemptWildcards) {
			return manager().recognizeWithGrammar(text, expectedRule, attemptWildcards);
		}

		public Intent recognizeUsingMode(String text, String modeName, boolean attemptWildcards) {
			return manager().recognizeUsingMode(text, modeName, attemptWildcards);
		}

		public Intent recognizeSecondPass(String text) {
			return manager().recognizeFallback(text);
		}

		public Intent getParseString(String tag, String ruleName) {
			return manager().getParseValue(tag, ruleName);
		}

		public Intent getParseArray(String tag, String ruleName) {
			return manager().getParseArray(tag, ruleName);
		}

		public boolean isGrammarEnabled(String modeName, String grammarName) {
			return manager().isGrammarEnabled(modeName, grammarName);
		}

		public boolean setExpectedGrammar(String modeName, String grammarName) {
			return manager().setExpectedGrammar(modeName, grammarName);
		}

		public String getExpectedGrammar(String modeName) {
			return manager().getExpectedGrammarName(modeName);
		}

		public boolean setExpectedRuleName(String modeName, String ruleName) {
			return manager().setExpectedRuleName(modeName, ruleName);
		}

		public String getExpectedRuleName(String modeName) {
			return manager().getExpectedRuleName(modeName);
		}

		public boolean checkRuleParse(String modeName, String ruleName) {
			return manager().checkRuleParse(modeName, ruleName);
		}

		public void resetGrammars() {
			manager().resetGrammars();
		}

		public void clearSecondPassGrammars() {
			manager().clearSecondPass();
		}

		public void clearLastWorkQueue() {
			manager().resetSecondPassModes();
		}

		public void setTestOnlyMode(boolean testOnly) {
			if (RecognizerManager.recognition != null) {
				RecognizerManager.recognition.setTestOnly(testOnly);
			}
		}

		public String getData(String request) {
			return BackgroundService.this.getData(request);
		}

		public String getDataWithArg(String request, String argument) {
			return BackgroundService.this.getDataWithArg(request, argument);
		}

		// --- clients

		public void registerCallback(IBackgroundServiceCallback callback) {
			if (callback != null) {
				callbacks.register(callback);
			}
		}

		public void unregisterCallback(IBackgroundServiceCallback callback) {
			if (callback != null) {
				callbacks.unregister(callback);
			}
		}

		// --- the job engine

		public boolean submitJob(String queueName, String jobName, String jobType, Bundle data) {
			return messageQueue != null && messageQueue.enqueue(queueName, jobName, jobType, data) != null;
		}

		public boolean submitJobWithPriority(String queueName, String jobName, String jobType, Bundle data, int priority) {
			return messageQueue != null && messageQueue.requeue(queueName, jobName, jobType, data, priority) != null;
		}

		public void stopAllTasks() {
			if (subsystemManager != null) {
				subsystemManager.interruptAllJobs();
			}
		}

		public void restart() {
			if (subsystemManager != null) {
				subsystemManager.restart();
			}
		}

		// --- settings

		public boolean setValue(String key, String value) {
			return db != null && db.saveState(key, value) >= 0;
		}

		public boolean setValueForGroup(String key, String value, int group) {
			return setValue(groupKey(key, group), value);
		}

		public String readValue(String key, String defaultValue, int group) {
			String value = db == null ? null : db.getState(groupKey(key, group));
			return value == null ? defaultValue : value;
		}

		private String groupKey(String key, int group) {
			return group <= 1 ? key : group + ":" + key;
		}

		public String getValue(String key) {
			return db == null ? null : db.getState(key);
		}

		public String getText(int index, String key) {
			String value = getValue(key);
			if (value == null) {
				return null;
			}
			String[] parts = value.split("\\|");
			return index >= 0 && index < parts.length ? parts[index] : null;
		}

		public void putValue(String key, String value) {
			setValue(key, value);
		}

		public boolean setFlag(String key, boolean flag) {
			if (db == null) {
				return false;
			}
			db.setFlag(key, flag);
			return true;
		}

		public void putFlag(String key, boolean flag) {
			setFlag(key, flag);
		}

		public void updateFlag(String key, boolean flag) {
			setFlag(key, flag);
		}

		public boolean setValueFlag(String key, String value, boolean flag) {
			return setValue(key, flag ? value : null);
		}

		public boolean hasKey(String key) {
			return getValue(key) != null;
		}

		public boolean matches(String key, String value) {
			return value != null && value.equals(getValue(key));
		}

		public boolean compareValue(String key, String value) {
			return value != null && value.equalsIgnoreCase(getValue(key));
		}

		public boolean remove(String key) {
			return db != null && db.removeState(key) >= 0;
		}

		public boolean removeValue(String key, String value) {
			return matches(key, value) && remove(key);
		}

		public String lookupValue(String key, String name) {
			return getValue(name + ":" + key);
		}

		public String getName(String key) {
			return getValue(key + "Name");
		}

		public String getLabel(String key) {
			return getName(key);
		}

		public Bundle getBundle(String key) {
			Bundle bundle = new Bundle();
			bundle.putString(key, getValue(key));
			return bundle;
		}

		public Bundle getSettings(String key) {
			return getBundle(key);
		}

		// --- state

		public int getState() {
			return loadProgress;
		}

		public void setState(int state) {
			setLoadProgress(state);
		}

		public int queryState(int state) {
			return loadProgress >= state ? 1 : 0;
		}

		public int getCount() {
			return recognizer == null || recognizer.modes == null ? 0 : recognizer.modes.size();
		}

		public int queryCount(int index) {
			return getCount();
		}

		public int queryLimit(int index) {
			return recognizer == null ? 0 : 100;
		}

		public boolean isRunning() {
			return BackgroundService.isRunning();
		}

		public boolean isActive() {
			return voiceReady;
		}

		public boolean isListening() {
			return listening;
		}

		public void setActive(boolean active) {
			setMonitoring(active);
			// the feed checks are set up again from the settings handed over (on, off, times)
			if (facebookChecker != null) {
				facebookChecker.cancelAlarm();
				facebookChecker.startPolling();
			}
			if (plusChecker != null) {
				plusChecker.cancelAlarm();
				plusChecker.startMonitor();
			}
			if (streamManager != null) {
				streamManager.stop();
				streamManager.listen();
			}
		}

		public void setListening(boolean state) {
			listening = state;
		}

		public void setDebug(boolean debug) {
			if (db != null) {
				db.setDebug(debug);
			}
		}

		public void setPaused(boolean paused) {
			setBusy(paused);
		}

		public void setMuted(boolean muted) {
			if (audioManager != null) {
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
			}
		}

		public void setWakeMode(boolean wake) {
			if (db != null) {
				db.saveState("WakeUpMode", wake ? "On" : "Off");
			}
		}

		public void cancelTimer(int index) {
			if (subsystemManager != null) {
				subsystemManager.terminateJob(index, "BackgroundService");
			}
		}

		public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
			logMessage("basicTypes " + anInt + " " + aLong + " " + aBoolean + " " + aFloat + " " + aDouble + " " + aString);
		}

		// --- speech and listening

		public void start() {
			acquireWakeLock();
		}

		public void stop() {
			stopSpeech();
			haltRecognition();
			releaseWakeLock();
		}

		public void pause() {
			stopSpeech();
		}

		public void resume() {
			setBusy(false);
		}

		public void startListening() {
			BackgroundService.this.startListening(currentMode);
		}

		public void stopListening() {
			haltRecognition();
		}

		public void startSpeaking() {
			setBusy(true);
		}

		public void stopSpeaking() {
			stopSpeech();
		}

		public void cancel() {
			stopSpeech();
			haltRecognition();
		}

		public void wake() {
			acquireWakeLock();
		}

		public void sleep() {
			releaseWakeLock();
		}

		public void reload() {
			if (recognizer != null) {
				recognizer.refreshGlobalState();
			}
		}

		public void refresh() {
			refreshReminders();
		}

		public void update() {
			refreshReminders();
		}

		public void reset() {
			manager().resetGrammars();
		}

		public void clear() {
			manager().clearSecondPass();
		}

		public void sync() {
			refreshAccounts();
		}

		public void flush() {
			synchronized (logBuffer) {
				logBuffer.setLength(0);
			}
		}

		public void connect() {
			if (plusClient == null) {
				plusClient = new PlusClient(BackgroundService.this);
			}
		}
	}
}
