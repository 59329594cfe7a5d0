package com.mellano.voicerec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleParse;

/**
 * The app's main screen. It shows the conversation in a list (the user's words, the replies and
 * the selectable lists the voice modes put up), speaks the replies with TextToSpeech and listens
 * with the platform SpeechRecognizer. Recognized text goes to the activity-side
 * RecognitionManager, which asks the bound BackgroundService which mode's grammar it fits; the
 * matching activity-side mode then handles it.
 */
public class ActivityMain extends Activity
{
	private static final String TAG = "ActivityMain";

	/** Row types of the conversation, as the modes pass them as the "type" argument. */
	public static final int ROW_RESPONSE = 0;
	public static final int ROW_USER = 1;
	public static final int ROW_INFO = 2;
	public static final int ROW_MESSAGE = 12;
	/** List styles: 6 a choice list, 7 a detail list, 11 a place list. */
	public static final int LIST_CHOICE = 6;
	public static final int LIST_DETAIL = 7;

	// ------------------------------------------------------------------ statics
	/** The running main screen; activeInstance and K name the same object. */
	public static ActivityMain instance;
	public static ActivityMain activeInstance;
	public static ActivityMain K;
	/** The screen whose recognizer is running; isListening() tells whether it listens now. */
	public static ActivityMain recognizerService;
	public static ActivityMain activityToFinish;
	public static SpeechRecognizer speechRecognizer;
	public static MediaCache mediaCache;
	/** One proximity/shake controller, reached under four names by the modes. */
	public static ProximitySensorController proximitySensor;
	public static ProximitySensorController proximityMonitor;
	public static ProximitySensorController proximityState;
	public static ProximitySensorController deviceState;
	public static MediaRecorder activeRecorder;
	public static MediaRecorder voiceRecorder;
	public static final Random random = new Random();
	public static int nextItemId = 1;

	public static boolean keepStreamVolume = false;
	public static boolean checkAfterStop = false;
	public static boolean swipeEnabled = true;
	public static boolean swipeLocked = false;
	public static boolean licensed = true;
	public static boolean promptsAllowed = true;
	public static boolean dictationMode = false;
	public static boolean serviceConnected = false;
	public static boolean debug = false;
	public static boolean debugMode = false;
	public static boolean useMetric = false;
	public static boolean useMetricUnits = false;
	/** Build flavours: the AVX build and the alternate-voice (Evan) build. */
	public static boolean isAvxBuild = false;
	public static boolean isAvx = false;
	public static boolean isAvex = false;
	public static boolean avxEdition = false;
	public static boolean isAltVoiceBuild = false;
	public static boolean isEvan = false;
	public static boolean isEvanBuild = false;
	public static boolean evanEdition = false;
	public static boolean altEdition = false;
	public static boolean freeVersion = false;
	public static boolean isFreeVersion = false;
	public static boolean isUpgraded = true;
	public static boolean primaryPersonality = true;
	public static boolean secondaryPersonality = false;
	public static boolean ratingDisabled = false;
	/** Obfuscated flags read by MapsActivity's layout choice; nothing in the app sets them. */
	public static boolean x, w, r;
	public static String appName = "EVA";
	public static String appVersion = "1.0";
	public static String assistantName = "Eva";
	public static String assistantNameCaps = "EVA";
	public static String accountName = "";
	public static String userName = "friend";
	/** The last answer spoken: what "say that again" repeats. */
	public static String sayAgainText = "";
	/** The prompt to say a request again. */
	public static String tryAgainText = "Try saying again";
	public static String wakeUpName = "";
	public static String wakeUpNameForm = "";
	public static String calendarPackage = "";
	public static String voiceSearchInstalled = "";
	public static String carCategory = "Car";
	public static String currentScreen = "MAIN";
	public static String queuedResponse = null;
	public static String pendingPrompt = null;
	public static Object pendingResult = null;
	public static float defaultMicGain = 0.5f;
	public static float defaultVolume = 1.0f;
	public static float beepVolume = 0.5f;
	public static int layoutMode = 0;
	public static int screenMode = 0;
	public static long lastListenTime = 0;
	public static Hashtable pendingReminders = new Hashtable();
	public static ArrayList locationReminderQueue = new ArrayList();

	public static boolean alarmCheckPaused, alarmPromptShown, alarmRinging, timeoutActive;
	public static boolean autoActionsEnabled = true;
	public static boolean activityRunning, commandActive, dialogActive, listeningActive, speakingActive;
	public static boolean gpsEnabled, keepAwakeCar, nfcTagDiscovered, restrictDescriptions;
	public static boolean sensorInputEnabled = true;
	public static boolean wakePausedForMusic, wakeUpMode;
	public static boolean pauseDuringCalls = true;
	public static boolean pauseLocked, pausedForCall, isActive, speechCancelled, awaitingResponse;
	public static boolean commandsLoaded, recognizerReady, kayakInstallPrompted, tipsDisabled;
	public static boolean keepListening = false;
	public static boolean listeningEnabled = true;
	public static boolean returnToBackground, ebayAppInstalled, skipSetup;
	public static boolean suggestionPending, welcomeShown, welcomeSpoken;
	public static boolean hasAmazon, hasEbay, hasKayak;
	public static boolean grammarServiceBound, grammarServiceReady, panelShown;
	public static boolean whiteThemeAvailable = true;
	public static boolean useTextColor, blueText, blueBackground;
	public static boolean useVoiceRecBeep = true;
	public static boolean speakBeepSound = true;

	// ------------------------------------------------------------------ settings and stores
	public BulletProofDatabase db;
	/** The Evernote name when the screen last came in front (the settings screen may change it). */
	private String evernoteUser;
	/** The same settings store as db, under the name some helpers use. */
	public BulletProofDatabase database;
	public ContactManager contactManager, contacts, contactHelper, contactsDb, contactDb, contactNames;
	public ContactDataSource contactData, dataSource, groups, groupManager;
	public PlusContactsAccess contactsAccess, plusContacts, plusSettings, plusFriends;
	public ProfileRepository profileRepository;
	public PlusClient plusClient;
	public ApiClient apiClient, facebook, facebookClient;
	public FriendData friendData, friendsDb, facebookFriends;
	public FacebookGroupQuery groupData;
	public FacebookPageQuery pageData;
	public TwitterAccessor twitterAccessor, twitterClient;
	public TwitterFriendsHelper twitterFriends;
	/** The Twitter friends the tweet mode (PostSender) directs and addresses tweets to. */
	public TwitterFriendsHelper friendStore;
	public MusicController mediaLibrary, mediaHelper;
	public CalendarManager calendarManager, calendarHelper;
	public MemoStore memoStore, memoClient;
	public DiaryStore diaryStore;
	public ExpenseDatabase expenseStore;
	public AppDatabase appDatabase;
	public DeviceDatabase deviceDatabase;
	public LocationDatabase locationDb, locationStore, locationDatabase;
	public ReminderDatabase reminderDb;
	public PlaceDatabase places, placesHelper, placeSearch;
	public EntryDatabase listDatabase;
	/** The items of the voice lists (listDatabase holds the lists). */
	public EntryListDatabase itemDatabase;
	public HistoryHeaderDb historyLog;
	public HistoryDetailDb historyDetailDb;
	public XmppAccountDatabase xmppAccountDatabase;
	public TaskerDatabase taskRunner;
	/** The usage history, read by the welcome mode for suggestions. */
	public HistoryHeaderDb suggestionStore;
	public NfcActivityHandler nfcHandler;
	public SpeedMonitor speedMonitor;
	public PhoneStateMonitor phoneMonitor;
	public Object networkToggle, locationSource, speedView, delayedActions;
	/** Place names the weather mode matches the utterance against. */
	public ArrayList knownLocations = new ArrayList();

	// ------------------------------------------------------------------ recognition
	public RecognitionManager recognition;
	public ArrayList recognitionModes = new ArrayList();
	public Hashtable modesByName = new Hashtable();
	public VoiceMode currentMode;
	public IBackgroundService remoteService;
	public IBackgroundService backgroundService;
	public boolean serviceReady = false;
	public RecognitionListener recognitionListener;
	public int recognizerRequestCode = 9997;
	public boolean recognizerStopped = true;
	public StopTask recognizerStopTask;
	public Timer recognizerStopTimer;
	public Timer recognizerTimeout;
	public Timer finishTimer;
	public Timer timeoutTimer;
	public int savedSystemVolume = 0;
	public AudioManager audioManager;
	public UiModeManager uiModeManager;
	public TextToSpeech speechEngine;
	public boolean closing = false;
	public boolean isBusy = false;
	public boolean skipConfirmation, skipConfirmations, confirmationsDisabled, suppressConfirmation;
	public boolean commandFromReminder, stayActive, answerCanceled, speechInterrupted, interrupted;
	public boolean facebookLoginRequested, loginRequested, plusSetupNeeded, pendingRetry, displayChanged;
	public String pendingCommand, pendingGreeting, pendingVoice;
	public int pendingSpeakType = -1;
	public Locale pendingLocale;
	public Object activeDialog;

	/** The recognizer's alternatives for the last utterance, under every name the modes read. */
	public ArrayList recognitionResults, recognitionAlternatives, recognizedPhrases, recognitionMatches,
			recognizedAlternatives, spokenAlternatives, matchCandidates, alternativeResults, alternativeTexts,
			alternatives, alternativeList, alternatePhrases, alternateResults, lastAlternatives, rawAlternatives,
			selectAlternatives, lastResults, pendingList, pendingNames, nameList, patternMacros, wildcardData,
			wildcardChoices, lastOptions, lastMatchList, recentEntries, diaryDescriptions;
	/** Set by a mode when it has shown the alternatives as a list, under every name the modes use. */
	public boolean showingResultList, showingAlternatives, showingCandidates, showingChoices, alternativesShown,
			alternativesDisplayed, choiceListShown, choicesShown, matchListShown, optionsPending, phraseListShown,
			wildcardChoicesShown, pendingFlag, keepLastResults;

	// ------------------------------------------------------------------ modes
	public VoiceMode contactMode, emailMode, smsMode, friendsMode, plusFriendsMode, twitterFriendsMode,
			petNamesMode, plusMode, mapsMode, tutorialMode, groupMode, scheduleMode, webMode, postSender,
			facebookMode, facebookMode2, facebookFeedMode, audioController, appInstaller, listHandler, profileMenu, welcomeMode,
			twitterMode, calendarMode;

	// ------------------------------------------------------------------ display
	public ListView listView;
	public View displayView;
	public LayoutInflater inflater;
	public ClipboardManager clipboard;
	public Handler handler;
	public Runnable progressRunnable;
	public MusicController musicPlayer;
	public MediaPlayer effectPlayer;
	public ReleaseMediaTask effectReleaseTask;
	public int fontSize = 8;
	public int altFontSize = 10;
	public float textScale = 10.0f;
	public float swipeMaxOffPath = 250;
	public float swipeMinDistance = 120;
	public float swipeMinVelocity = 200;
	public long lastSwipeTime = 0;
	public boolean homeKeyTaskRan, homeKeyPressedAgain;
	public boolean isLiteVersion = true;
	public boolean isFullVersion = false;
	/** The list shown last and the rows of every list shown, as ListEntry ranges. */
	public ArrayList currentList, activeList, displayedItems;
	public ArrayList listEntries = new ArrayList();

	// reminders and alarms
	public CalendarEvent currentReminder;
	public AlarmPlayer alarmAlert;
	public String alarmNotice;
	public boolean alarmShowing;

	// ------------------------------------------------------------------ private state
	private TextView statusView;
	private View progressView;
	private Button speakButton;
	private ConversationAdapter adapter;
	private GestureDetector gestureDetector;
	/** The conversation rows; the list view shows a copy taken on the UI thread. */
	private final ArrayList rows = new ArrayList();
	private ArrayList shownRows = new ArrayList();
	private final Hashtable utteranceModes = new Hashtable();
	private final ArrayList queuedSpeech = new ArrayList();
	private final ArrayList queuedItems = new ArrayList();
	private int utteranceCount = 0;
	private boolean ttsReady = false;
	private boolean listening = false;
	private boolean speaking = false;
	private boolean muted = false;
	private boolean micEnabled = true;
	private boolean modesLoading = false;
	private boolean startedInBackground = false;
	private boolean popupShown = false;
	private boolean tutorialView = false;
	private boolean normalizeText = true;
	private int shortenLevel = 0;
	private long lastHomeKeyTime = 0;
	private long lastRebindTime = 0;
	private int reminderSequence = 0;
	private float listAlpha = 1.0f;
	private boolean listEnabled = true;
	private PopupWindow popup;
	private AlertDialog openDialog;
	private Timer checkTimer;
	private Timer alarmMonitorTimer;
	private PowerManager.WakeLock screenLock;
	private Object licenseChecker;
	private String lastSpokenText = "";
	/** Every text handed to the speech engine, oldest first. */
	public final ArrayList spokenLog = new ArrayList();

	// ------------------------------------------------------------------ lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		activeInstance = this;
		K = this;
		activityRunning = true;
		isActive = true;
		closing = false;
		handler = new Handler(Looper.getMainLooper());
		readBuildFlags();

		db = new BulletProofDatabase(this);
		database = db;
		loadSettings();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		inflater = LayoutInflater.from(this);
		if (mediaCache == null) mediaCache = new MediaCache(getApplicationContext());

		buildScreen();

		speechEngine = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				ttsReady = (status == TextToSpeech.SUCCESS);
				if (ttsReady) flushQueuedSpeech();
			}
		});
		speechEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			public void onStart(String utteranceId) {
				speaking = true;
				speakingActive = true;
			}
			public void onDone(String utteranceId) {
				onUtteranceCompleted(utteranceId);
			}
			public void onError(String utteranceId) {
				onUtteranceCompleted(utteranceId);
			}
		});
		recognitionListener = new VoiceInputListener();
		recognition = new RecognitionManager(this);

		createHelpers();
		bindBackgroundService();
		checkLicense();
		handleIntent(getIntent());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		instance = this;
		activeInstance = this;
		activityRunning = true;
		isActive = true;
		// shakes and waves are felt while the screen is in front
		if (proximitySensor != null) proximitySensor.registerSensors();
		// the car page shows speed only while GPS is on
		gpsEnabled = locationDb != null && locationDb.isGpsEnabled();
		// an Evernote name set on the settings screen connects the notebook: the memos made before go to it (ProfileMenu$6)
		String evernoteName = String.valueOf(db.getState("EvernoteUsername"));
		if (evernoteUser != null && !evernoteName.equals(evernoteUser) && memoStore.memoSync.isConnected() && profileMenu instanceof ProfileMenu)
			new Thread(new ProfileMenu$6((ProfileMenu) profileMenu)).start();
		evernoteUser = evernoteName;
		refreshDisplay();
	}

	@Override
	protected void onPause()
	{
		isActive = false;
		if (listening && !keepListening) stopListening();
		if (proximitySensor != null) proximitySensor.unregisterSensors();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		closing = true;
		activityRunning = false;
		isActive = false;
		cancelTimers();
		try {
			if (speechRecognizer != null) {
				speechRecognizer.cancel();
				speechRecognizer.destroy();
			}
		} catch (Exception e) {
			logException(e);
		}
		speechRecognizer = null;
		if (recognizerService == this) recognizerService = null;
		try {
			if (speechEngine != null) speechEngine.shutdown();
		} catch (Exception e) {
			logException(e);
		}
		try {
			if (remoteService != null) remoteService.unregisterCallback(serviceCallback);
		} catch (Exception e) {
			logException(e);
		}
		try {
			if (serviceConnected) unbindService(serviceConnection);
		} catch (Exception e) {
			logException(e);
		}
		serviceConnected = false;
		grammarServiceBound = false;
		releaseAudio();
		releaseScreen();
		if (activeInstance == this) activeInstance = null;
		if (instance == this) instance = null;
		if (K == this) K = null;
		super.onDestroy();
	}

	/** Public, so the home-button trampoline can hand its intent to the running screen. */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		// The browser returns from Twitter's sign-in page to the accessor's callback address
		if (intent != null && intent.getData() != null && "evaauth".equals(intent.getData().getScheme()) && twitterAccessor != null)
			twitterAccessor.handleCallback(intent);
		handleIntent(intent);
	}

	/** The menu key opens or closes the settings menu (ProfileMenu). */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode != KeyEvent.KEYCODE_MENU || !(profileMenu instanceof ProfileMenu)) return super.onKeyDown(keyCode, event);
		((ProfileMenu) profileMenu).toggleMenu();
		return true;
	}

	private void handleIntent(Intent intent)
	{
		if (intent == null) return;
		// A home-screen shortcut (ShortcutsMode.deliverShortcut) holds its command as the data, and
		// this app's shortcut key, so that another app's intent runs no command
		if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getData() != null
				&& shortcutKey().equals(intent.getStringExtra("ShortcutKey"))) runButtonCommand(intent.getDataString());
		// A scanned NFC tag (its intent comes to the screen in front): the NFC handler reads it
		if (nfcHandler != null && nfcHandler.handleIntent(intent)) nfcHandler.isAvailable();
		Bundle extras = intent.getExtras();
		if (extras == null) return;
		if (extras.containsKey("JobNumber")) startedInBackground = true;
		// LauncherShortcutActivity starts this screen (an empty request list) and waits for the shortcuts mode to be current
		if (extras.containsKey(Intent.EXTRA_TEXT) && LauncherShortcutActivity.instance != null) currentMode = shortcutsRec;
		if (extras.containsKey("reminderRecNum") || extras.containsKey("reminderRecNumString")) {
			String id = extras.containsKey("reminderRecNumString") ? extras.getString("reminderRecNumString")
					: Integer.toString(extras.getInt("reminderRecNum"));
			ringReminder(id);
			// The reminder job of the job engine has brought it here: its work is done
			if (extras.containsKey("JobNumber")) completeJob(extras.getInt("JobNumber"), "ActivityMain");
		}
		if (extras.containsKey("LOCReminder")) {
			locationReminderQueue.add(new Bundle(extras));
			if (locationMode instanceof LocationMode) {
				final LocationMode reminders = (LocationMode) locationMode;
				new Thread(new Runnable() {
					public void run() {
						reminders.processLocationReminders();
					}
				}).start();
			}
		}
		if ("true".equals(extras.getString("CALLFROMHOME"))) {
			long now = System.currentTimeMillis();
			// A second press within 1.5 s of the first one is a double tap.
			homeKeyPressedAgain = (now - lastHomeKeyTime) < 1500;
			lastHomeKeyTime = now;
			homeKeyTaskRan = false;
			new Timer().schedule(new HomeKeyTask(this), 0);
		}
	}

	/** Reads the build flavour from the package name and the version from the package manager. */
	private void readBuildFlags()
	{
		String pkg = getPackageName();
		isAvxBuild = pkg.endsWith(".avx") || pkg.endsWith(".avxfree");
		isAvx = isAvxBuild;
		isAvex = isAvxBuild;
		avxEdition = isAvxBuild;
		isAltVoiceBuild = pkg.endsWith(".evan") || pkg.endsWith(".evanintern");
		isEvan = isAltVoiceBuild;
		isEvanBuild = isAltVoiceBuild;
		evanEdition = isAltVoiceBuild;
		altEdition = isAltVoiceBuild;
		freeVersion = isLiteVersion || pkg.endsWith("free");
		isFreeVersion = freeVersion;
		isUpgraded = !freeVersion;
		primaryPersonality = !isAltVoiceBuild;
		secondaryPersonality = isAltVoiceBuild;
		assistantName = isAltVoiceBuild ? "Evan" : "Eva";
		assistantNameCaps = assistantName.toUpperCase();
		appName = isAvxBuild ? "AVX" : assistantNameCaps;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(pkg, 0);
			if (info.versionName != null) appVersion = info.versionName;
		} catch (Exception e) {
			Log.d(TAG, "no package info for " + pkg);
		}
	}

	/** Loads the flags the screen keeps from the settings store. */
	private void loadSettings()
	{
		try {
			debugMode = db.loadDebugFlag();
			debug = debugMode;
			muted = "true".equals(db.getState("IamMuted"));
			String metric = db.getState("UseMetric");
			useMetric = metric != null && (metric.equals("On") || metric.equals("true"));
			useMetricUnits = useMetric;
			String font = db.getState("FontSize");
			if (font != null) fontSize = Integer.parseInt(font.trim());
			String altFont = db.getState("AltFontSize");
			if (altFont != null) altFontSize = Integer.parseInt(altFont.trim());
			String wake = db.getState("WakeUpPhrase");
			if (wake != null) wakeUpName = wake;
			String name = db.loadFirstName();
			if (name != null && name.length() > 0) userName = name;
			String openMic = db.getState("KeepListening");
			keepListening = openMic != null && openMic.equals("On");
		} catch (Exception e) {
			logException(e);
		}
	}

	private void buildScreen()
	{
		setContentView(LayoutIds.main);
		listView = (ListView) findViewById(ViewIds.conversationList);
		displayView = listView;
		statusView = (TextView) findViewById(ViewIds.statusText);
		progressView = findViewById(ViewIds.processingIndicator);
		speakButton = (Button) findViewById(ViewIds.speakButton);
		adapter = new ConversationAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
				selectRow(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parentView, View view, int position, long id) {
				return longSelectRow(position);
			}
		});
		float density = getResources().getDisplayMetrics().density;
		swipeMaxOffPath = 250 * density;
		swipeMinDistance = 120 * density;
		swipeMinVelocity = 200 * density;
		gestureDetector = new GestureDetector(this, new SwipeListener(this));
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		if (speakButton != null) {
			speakButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listening) stopListening();
					else startListening();
				}
			});
		}
		setStatus("Starting " + assistantName + "...");
	}

	/** Builds the data stores and helpers the modes reach through this screen. */
	private void createHelpers()
	{
		try { contactData = new ContactDataSource(this); } catch (Throwable t) { logThrowable("ContactDataSource", t); }
		dataSource = contactData;
		groups = contactData;
		groupManager = contactData;
		try { contactManager = new ContactManager(this); } catch (Throwable t) { logThrowable("ContactManager", t); }
		contacts = contactManager;
		contactHelper = contactManager;
		contactsDb = contactManager;
		contactDb = contactManager;
		contactNames = contactManager;
		try { contactsAccess = new PlusContactsAccess(this); } catch (Throwable t) { logThrowable("PlusContactsAccess", t); }
		plusContacts = contactsAccess;
		plusSettings = contactsAccess;
		plusFriends = contactsAccess;
		try { profileRepository = new ProfileRepository(this); } catch (Throwable t) { logThrowable("ProfileRepository", t); }
		try { apiClient = new ApiClient(this); } catch (Throwable t) { logThrowable("ApiClient", t); }
		facebook = apiClient;
		facebookClient = apiClient;
		try { friendData = new FriendData(this); } catch (Throwable t) { logThrowable("FriendData", t); }
		friendsDb = friendData;
		facebookFriends = friendData;
		try { groupData = new FacebookGroupQuery(this); } catch (Throwable t) { logThrowable("FacebookGroupQuery", t); }
		try { pageData = new FacebookPageQuery(this); } catch (Throwable t) { logThrowable("FacebookPageQuery", t); }
		try { twitterAccessor = new TwitterAccessor(this); } catch (Throwable t) { logThrowable("TwitterAccessor", t); }
		twitterClient = twitterAccessor;
		try { twitterFriends = new TwitterFriendsHelper(this); } catch (Throwable t) { logThrowable("TwitterFriendsHelper", t); }
		friendStore = twitterFriends;
		try { mediaLibrary = new MusicController(this); } catch (Throwable t) { logThrowable("MusicController", t); }
		mediaHelper = mediaLibrary;
		musicPlayer = mediaLibrary;
		try { calendarManager = new CalendarManager(this); } catch (Throwable t) { logThrowable("CalendarManager", t); }
		calendarHelper = calendarManager;
		try { memoStore = new MemoStore(this); } catch (Throwable t) { logThrowable("MemoStore", t); }
		memoClient = memoStore;
		try { diaryStore = new DiaryStore(this); } catch (Throwable t) { logThrowable("DiaryStore", t); }
		try { expenseStore = new ExpenseDatabase(this); } catch (Throwable t) { logThrowable("ExpenseDatabase", t); }
		try { appDatabase = new AppDatabase(this); } catch (Throwable t) { logThrowable("AppDatabase", t); }
		try { deviceDatabase = new DeviceDatabase(this); } catch (Throwable t) { logThrowable("DeviceDatabase", t); }
		try { locationDb = new LocationDatabase(this); } catch (Throwable t) { logThrowable("LocationDatabase", t); }
		locationStore = locationDb;
		locationDatabase = locationDb;
		try { reminderDb = new ReminderDatabase(this); } catch (Throwable t) { logThrowable("ReminderDatabase", t); }
		try { places = new PlaceDatabase(this); } catch (Throwable t) { logThrowable("PlaceDatabase", t); }
		placesHelper = places;
		placeSearch = places;
		try { listDatabase = new EntryDatabase(this); } catch (Throwable t) { logThrowable("EntryDatabase", t); }
		try { itemDatabase = new EntryListDatabase(this); } catch (Throwable t) { logThrowable("EntryListDatabase", t); }
		try { historyLog = new HistoryHeaderDb(this); } catch (Throwable t) { logThrowable("HistoryHeaderDb", t); }
		try { historyDetailDb = new HistoryDetailDb(this); } catch (Throwable t) { logThrowable("HistoryDetailDb", t); }
		try { xmppAccountDatabase = new XmppAccountDatabase(this); } catch (Throwable t) { logThrowable("XmppAccountDatabase", t); }
		try { taskRunner = new TaskerDatabase(this); } catch (Throwable t) { logThrowable("TaskerDatabase", t); }
		suggestionStore = historyLog;
		try { speedMonitor = new SpeedMonitor(this); } catch (Throwable t) { logThrowable("SpeedMonitor", t); }
		try {
			proximitySensor = new ProximitySensorController(this);
			proximityMonitor = proximitySensor;
			proximityState = proximitySensor;
			deviceState = proximitySensor;
		} catch (Throwable t) { logThrowable("ProximitySensorController", t); }
		try { phoneMonitor = new PhoneStateMonitor(this); } catch (Throwable t) { logThrowable("PhoneStateMonitor", t); }
		try { nfcHandler = new NfcActivityHandler(this); } catch (Throwable t) { logThrowable("NfcActivityHandler", t); }
		try { knowledgeClient = new TrueKnowledgeClient(this); } catch (Throwable t) { logThrowable("TrueKnowledgeClient", t); }
		locationHelper = places;
		primaryQueue = memoStore;
		if (diaryStore != null) secondaryQueue = diaryStore.diarySync;
		if (listDatabase != null) tertiaryQueue = listDatabase.remoteList;
		socialAccounts.twitter = twitterAccessor;
		socialAccounts.facebook = apiClient;
		socialAccounts.plus = plusClient;
		mediaService = new PlayerState();
		networkToggle = new MobileDataToggle();
	}

	private void logThrowable(String what, Throwable t)
	{
		Log.e(TAG, "could not create " + what + ": " + t);
	}

	/** The voice modes the screen handles results for, each built with this screen as its parent. */
	public void loadModes()
	{
		RecognitionManager rm = recognition;
		try {
			petNamesMode = addMode(new PetNamesMode(this, rm));
			// The pet-names mode answers the "install ..." lists.
			listHandler = petNamesMode;
			menuListener = petNamesMode;
			appInstaller = petNamesMode;
		} catch (Throwable t) { logThrowable("PetNamesMode", t); }
		try { addMode(new SetupMode(this, rm)); } catch (Throwable t) { logThrowable("SetupMode", t); }
		try { welcomeMode = addMode(new WelcomeMode(this, rm)); } catch (Throwable t) { logThrowable("WelcomeMode", t); }
		try { speedView = addMode(new CarMode(this, rm)); } catch (Throwable t) { logThrowable("CarMode", t); }
		try { addMode(new EmailReadMode(this, rm)); } catch (Throwable t) { logThrowable("EmailReadMode", t); }
		try { addMode(new ProfileMode(this, rm)); } catch (Throwable t) { logThrowable("ProfileMode", t); }
		try { addMode(new NfcTagMode(this, rm)); } catch (Throwable t) { logThrowable("NfcTagMode", t); }
		try { addMode(new TaskerMode(this, rm)); } catch (Throwable t) { logThrowable("TaskerMode", t); }
		try { friendsMode = addMode(new FriendsMode(this, rm)); } catch (Throwable t) { logThrowable("FriendsMode", t); }
		try { plusFriendsMode = addMode(new PlusFriendsMode(this, rm)); } catch (Throwable t) { logThrowable("PlusFriendsMode", t); }
		try {
			facebookFeedMode = addMode(new FacebookFeedMode(this, rm));
			facebookMode2 = facebookFeedMode;
		} catch (Throwable t) { logThrowable("FacebookFeedMode", t); }
		try { addMode(new PlusFeedHandler(this, rm)); } catch (Throwable t) { logThrowable("PlusFeedHandler", t); }
		try { plusMode = addMode(new PlusMode(this, rm)); } catch (Throwable t) { logThrowable("PlusMode", t); }
		try { facebookMode = addMode(new FacebookMode(this, rm)); } catch (Throwable t) { logThrowable("FacebookMode", t); }
		try { twitterFriendsMode = addMode(new TwitterFriendsMode(this, rm)); } catch (Throwable t) { logThrowable("TwitterFriendsMode", t); }
		try { addMode(new TwitterFeedMode(this, rm)); } catch (Throwable t) { logThrowable("TwitterFeedMode", t); }
		try {
			twitterMode = addMode(new TwitterMode(this, rm));
			postSender = twitterMode;
		} catch (Throwable t) { logThrowable("TwitterMode", t); }
		try { appsMode = addMode(new AppsMode(this, rm)); } catch (Throwable t) { logThrowable("AppsMode", t); }
		try { addMode(new InsteonMode(this, rm)); } catch (Throwable t) { logThrowable("InsteonMode", t); }
		try { addMode(new MathMode(this, rm)); } catch (Throwable t) { logThrowable("MathMode", t); }
		try { addMode(new EmailSetupMode(this, rm)); } catch (Throwable t) { logThrowable("EmailSetupMode", t); }
		try { addMode(new WeatherModule(this, rm)); } catch (Throwable t) { logThrowable("WeatherModule", t); }
		try { addMode(new AlarmMode(this, rm)); } catch (Throwable t) { logThrowable("AlarmMode", t); }
		try { addMode(new HelpTipsMode(this, rm)); } catch (Throwable t) { logThrowable("HelpTipsMode", t); }
		try { addMode(new BookmarkMode(this, rm)); } catch (Throwable t) { logThrowable("BookmarkMode", t); }
		try { shortcutsRec = addMode(new ShortcutsMode(this, rm)); } catch (Throwable t) { logThrowable("ShortcutsMode", t); }
		try { addMode(new PlaylistVoiceMode(this, rm)); } catch (Throwable t) { logThrowable("PlaylistVoiceMode", t); }
		try { locationMode = addMode(new LocationMode(this, rm)); } catch (Throwable t) { logThrowable("LocationMode", t); }
		try { addMode(new MeetMode(this, rm)); } catch (Throwable t) { logThrowable("MeetMode", t); }
		try { groupMode = addMode(new GroupMode(this, rm)); } catch (Throwable t) { logThrowable("GroupMode", t); }
		try {
			smsMode = addMode(new SmsMode(this, rm));
			smsModeHandler = smsMode;
			audioController = smsMode;
		} catch (Throwable t) { logThrowable("SmsMode", t); }
		try { addMode(new ReplaceWordMode(this, rm)); } catch (Throwable t) { logThrowable("ReplaceWordMode", t); }
		try { addMode(new XmppAccountSetup(this, rm)); } catch (Throwable t) { logThrowable("XmppAccountSetup", t); }
		try { addMode(new XmppMode(this, rm)); } catch (Throwable t) { logThrowable("XmppMode", t); }
		try { addMode(new KayakMode(this, rm)); } catch (Throwable t) { logThrowable("KayakMode", t); }
		try {
			calendarMode = addMode(new CalendarMode(this, rm));
			scheduleMode = calendarMode;
			webMode = calendarMode;
		} catch (Throwable t) { logThrowable("CalendarMode", t); }
		try {
			mapsMode = addMode(new MapsMode(this, rm));
			locationSource = mapsMode;
		} catch (Throwable t) { logThrowable("MapsMode", t); }
		try { addMode(new ConversationMode(this, rm)); } catch (Throwable t) { logThrowable("ConversationMode", t); }
		try { addMode(new RecognitionModeCityGrid(this, rm)); } catch (Throwable t) { logThrowable("RecognitionModeCityGrid", t); }
		try { addMode(new SearchMode(this, rm)); } catch (Throwable t) { logThrowable("SearchMode", t); }
		try { emailMode = addMode(new EmailMode(this, rm)); } catch (Throwable t) { logThrowable("EmailMode", t); }
		try { addMode(new CallMode(this, rm)); } catch (Throwable t) { logThrowable("CallMode", t); }
		try { addMode(new MessageSummaryMode(this, rm)); } catch (Throwable t) { logThrowable("MessageSummaryMode", t); }
		try { addMode(new MemoMode(this, rm)); } catch (Throwable t) { logThrowable("MemoMode", t); }
		try { addMode(new VoiceDiaryMode(this, rm)); } catch (Throwable t) { logThrowable("VoiceDiaryMode", t); }
		try { addMode(new ExpenseMode(this, rm)); } catch (Throwable t) { logThrowable("ExpenseMode", t); }
		try { addMode(new VoiceListsMode(this, rm)); } catch (Throwable t) { logThrowable("VoiceListsMode", t); }
		try { tutorialMode = addMode(new TutorialMode(this, rm)); } catch (Throwable t) { logThrowable("TutorialMode", t); }
		try {
			// The contacts mode with its delayed actions: one mode under both names.
			contactMode = addMode(new DelayedActionsMode(this, rm));
			delayedActions = contactMode;
		} catch (Throwable t) { logThrowable("DelayedActionsMode", t); }
		try { profileMenu = addMode(new ProfileMenu(this, rm)); } catch (Throwable t) { logThrowable("ProfileMenu", t); }
	}

	/** Files a built mode under its name and id, and returns it. */
	public VoiceMode addMode(VoiceMode mode)
	{
		synchronized (recognitionModes) {
			if (!recognitionModes.contains(mode)) recognitionModes.add(mode);
		}
		if (mode.modeName != null) {
			modesByName.put(mode.modeName, mode);
			recognition.registerMode(mode);
		}
		return mode;
	}

	/** The mode with this id, or null. */
	public VoiceMode getMode(int modeIdentifier)
	{
		synchronized (recognitionModes) {
			for (Object o : recognitionModes) {
				VoiceMode mode = (VoiceMode) o;
				if (mode.modeIdentifier == modeIdentifier) return mode;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ background service
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			remoteService = IBackgroundService.Stub.asInterface(binder);
			backgroundService = remoteService;
			serviceConnected = true;
			grammarServiceBound = true;
			try {
				remoteService.registerCallback(serviceCallback);
			} catch (Exception e) {
				logException(e);
			}
			startModeLoader();
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
			serviceReady = false;
			grammarServiceBound = false;
			grammarServiceReady = false;
			remoteService = null;
			backgroundService = null;
			setStatus("Lost the background service");
		}
	};

	/** What the service reports: its conversation lines, notes and load progress. */
	private final IBackgroundServiceCallback.Stub serviceCallback = new IBackgroundServiceCallback.Stub() {
		public void onStarted() { setStatus("Background service started"); }
		public void onStatus(int status) { setStatus("Service status " + status); }
		public void onMessage(String message) { setStatus(message); }
		/** A line of a service-side dialog: 1 the user's words, anything else a reply. */
		public void onMessageWithLevel(String message, int level) { showText(message, level == ROW_USER ? ROW_USER : ROW_RESPONSE); }
		public void onStopped() { serviceReady = false; setStatus("Background service stopped"); }
		public void onStateChanged(int status) { setStatus("Service state " + status); }
		public void onText(String message) { showText(message, ROW_RESPONSE); }
		public void onReset() { closeTask(); }
		public void onProgress(int percent) { setStatus(percent >= 100 ? "Ready" : "Loading " + percent + "%"); }
		public void onModeChanged(int mode) { setActiveMode(mode); }
		public void onLevelChanged(int level) { inputLevel = level; }
		public void onCountChanged(int count) { setStatus(count + " messages waiting"); }
		public void onResult(int result) { logDebug("service result " + result); }
		public void onEvent(int event) { logDebug("service event " + event); }
		public void onError(int errorCode) { setStatus("Service error " + errorCode); }
		public void onException(int exCode) { logMessage("service exception " + exCode, Log.ERROR); }
	};

	private void bindBackgroundService()
	{
		Intent intent = new Intent(this, BackgroundService.class);
		try {
			startService(intent);
		} catch (Exception e) {
			logException(e);
		}
		try {
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			logException(e);
		}
	}

	/**
	 * Waits off the UI thread until the service has its grammars, then builds the activity-side
	 * modes and greets the user.
	 */
	private void startModeLoader()
	{
		if (modesLoading) return;
		modesLoading = true;
		new Thread(new Runnable() {
			public void run() {
				int waited = 0;
				while (!BackgroundService.voiceReady && waited < 600 && !closing) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
					waited++;
				}
				serviceReady = BackgroundService.voiceReady;
				grammarServiceReady = serviceReady;
				if (recognitionModes.isEmpty()) loadModes();
				recognizerReady = true;
				commandsLoaded = true;
				modesLoading = false;
				runOnUiThread(new Runnable() {
					public void run() {
						onModesReady();
					}
				});
			}
		}).start();
	}

	private void onModesReady()
	{
		setStatus(serviceReady ? "Ready" : "The background service is not ready");
		if (welcomeMode instanceof WelcomeMode && !welcomeShown) {
			final WelcomeMode welcome = (WelcomeMode) welcomeMode;
			new Thread(new Runnable() {
				public void run() {
					try {
						welcome.greet();
					} catch (Exception e) {
						logException(e);
					}
				}
			}).start();
		}
	}

	/**
	 * A remote call failed: the service is taken as gone and bound again, at most every 10 s.
	 */
	public void handleServiceFailure()
	{
		serviceReady = false;
		long now = System.currentTimeMillis();
		if (now - lastRebindTime < 10000) return;
		lastRebindTime = now;
		log("background service failed, binding again");
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
			Log.d(TAG, "unbind: " + e);
		}
		serviceConnected = false;
		grammarServiceBound = false;
		bindBackgroundService();
	}

	// ------------------------------------------------------------------ licence
	private void checkLicense()
	{
		try {
			com.android.vending.licensing.LicenseChecker checker = new com.android.vending.licensing.LicenseChecker(this);
			licenseChecker = checker;
			checker.checkAccess(new LicenseCallback(this));
		} catch (Throwable t) {
			logThrowable("LicenseChecker", t);
		}
	}

	/** LicenseCallback's result: "2" allowed, "0" refused, anything else an error text. */
	static void access$6300(ActivityMain activity, String result)
	{
		activity.onLicenseResult(result);
	}

	private void onLicenseResult(String result)
	{
		if ("2".equals(result)) {
			licensed = true;
		} else if ("0".equals(result)) {
			licensed = false;
			showMessage("This copy of " + appName + " could not be verified with the Market. Please check your purchase.", 1);
		} else {
			log("License check: " + result);
		}
	}

	// ------------------------------------------------------------------ conversation rows
	/** One line of the conversation: a user utterance, a reply, or a row of a shown list. */
	static class ConversationRow
	{
		String text;
		int type;
		VoiceMode mode;
		String listName;
		int listIndex = -1;
		int style;
		boolean enabled = true;
		float alpha = 1.0f;
		Object value;
		/** The row as the feed modes see it (key, alias, count, source, extra of a card). */
		FeedItem item;

		ConversationRow(String text, int type)
		{
			this.text = text;
			this.type = type;
		}
	}

	/** Shows the rows; user lines on the right in blue, replies on the left, list rows indented. */
	class ConversationAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return shownRows.size();
		}

		public Object getItem(int position)
		{
			return shownRows.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parentView)
		{
			View view = convertView;
			if (view == null) view = inflater.inflate(LayoutIds.conversationRow, parentView, false);
			TextView text = (TextView) view.findViewById(ViewIds.rowText);
			ConversationRow row = (ConversationRow) shownRows.get(position);
			String shown = row.style == 11 ? placeText(row) : shownText(row.text);
			if (shown.indexOf('<') >= 0) text.setText(Html.fromHtml(shown));
			else text.setText(shown);
			int size = useAltFontSize() ? altFontSize : fontSize;
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 2 * size);
			if (row.type == ROW_USER) {
				text.setGravity(android.view.Gravity.RIGHT);
				text.setTextColor(blueText ? Color.BLUE : Color.rgb(0x20, 0x60, 0xC0));
			} else if (row.listName != null) {
				text.setGravity(android.view.Gravity.LEFT);
				text.setTextColor(row.enabled ? Color.BLACK : Color.GRAY);
			} else {
				text.setGravity(android.view.Gravity.LEFT);
				text.setTextColor(row.type == ROW_INFO ? Color.DKGRAY : Color.BLACK);
			}
			view.setAlpha(row.alpha * (row.listName != null ? listAlpha : 1.0f));
			showRowButtons(view, row, position);
			return view;
		}
	}

	/**
	 * A found place's row (style 11), "key|name |address |phone |flags |rating and distance |" and,
	 * once its details are loaded, "EXT:details |": shows the name, address, phone, rating and
	 * distance, and the details while the row is opened.
	 */
	static String placeText(ConversationRow row)
	{
		String[] cells = row.text == null ? new String[0] : row.text.split("\\|", -1);
		if (cells.length < 6) return shownText(row.text);
		StringBuilder shown = new StringBuilder("<b>" + cells[1].trim() + "</b>");
		for (int i = 2; i <= 5; i++) {
			String cell = cells[i].trim();
			// cell 4 holds the flags of the buttons; "<phone>" waits for the details
			if (i != 4 && cell.length() > 0 && !cell.equals("<phone>")) shown.append("<br>").append(cell);
		}
		int ext = row.text.indexOf("EXT:");
		String details = ext < 0 ? "" : row.text.substring(ext + 4, Math.max(ext + 4, row.text.lastIndexOf('|'))).trim();
		if (details.length() > 0 && row.item != null && row.item.enabled) shown.append("<br><br>").append(details);
		return shown.toString();
	}

	/**
	 * The buttons of a found place's row, handed to its mode's buttonClick: "MAIN:<row>" opens or
	 * closes the row; while it is open, by the row's flags (W website, M map, N navigation, G a
	 * Google place whose phone comes with the details), CALL, MAP, NAV, SHARE and WEB with the
	 * row's key (the first cell).
	 */
	private void showRowButtons(View view, final ConversationRow row, int position)
	{
		ViewGroup buttons = (ViewGroup) view.findViewById(ViewIds.rowButtons);
		if (buttons == null) return;
		buttons.removeAllViews();
		String[] cells = row.text == null ? new String[0] : row.text.split("\\|", -1);
		if (row.style != 11 || row.mode == null || cells.length < 6) {
			buttons.setVisibility(View.GONE);
			return;
		}
		boolean opened = row.item != null && row.item.enabled;
		String key = cells[0].trim();
		String flags = cells[4].trim();
		addRowButton(buttons, row, opened ? "Hide details" : "Details", "MAIN:" + position);
		if (opened) {
			if (cells[3].trim().length() > 0 || flags.contains("G")) addRowButton(buttons, row, "Call", "CALL:" + key);
			if (flags.contains("M")) addRowButton(buttons, row, "Map", "MAP:" + key);
			if (flags.contains("N")) addRowButton(buttons, row, "Navigate", "NAV:" + key);
			if (flags.contains("M")) addRowButton(buttons, row, "Share", "SHARE:" + key);
			if (flags.contains("W")) addRowButton(buttons, row, "Website", "WEB:" + key);
		}
		buttons.setVisibility(View.VISIBLE);
	}

	private void addRowButton(ViewGroup buttons, final ConversationRow row, String label, String tag)
	{
		Button button = new Button(this);
		button.setText(label);
		button.setTag(tag);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				row.mode.buttonClick(v);
			}
		});
		buttons.addView(button);
	}

	/** Adds rows to the model at once and refreshes the list on the UI thread. */
	private int addRow(ConversationRow row)
	{
		int index;
		synchronized (rows) {
			rows.add(row);
			index = rows.size() - 1;
		}
		attachItem(row, index);
		if (!Boolean.FALSE.equals(panels.get("REQUESTS"))) refreshDisplay();
		else setPanelVisible("REQUESTS", true);
		return index;
	}

	/**
	 * Gives the row its FeedItem. A card row ("cell \u0003" fields, then the shown text) fills
	 * key [1], alias [2], picture [3], the sender's title [4] as value, count [7], detail [10],
	 * spoken text [13] and extra [14].
	 */
	private void attachItem(ConversationRow row, int position)
	{
		String text = row.text == null ? "" : row.text;
		FeedItem item = row.item;
		if (item == null) {
			item = new FeedItem(this, text, row.value instanceof String ? (String) row.value : null, null, 0, row.listName, 0, position);
			row.item = item;
		}
		item.label = text;
		item.text = text;
		item.tag = row.listName;
		item.position = position;
		// a found place's row: its key (the place's index in its mode) is the first cell
		if (row.style == 11 && text.indexOf('|') > 0) item.key = text.substring(0, text.indexOf('|'));
		if (text.indexOf('\u0003') >= 0) {
			String[] cells = text.split("\u0003", -1);
			item.key = cell(cells, 1);
			item.alias = cell(cells, 2);
			item.hint = cell(cells, 3);
			item.value = cell(cells, 4);
			item.detail = cell(cells, 10);
			item.source = cell(cells, 13);
			item.extra = cell(cells, 14);
			try {
				item.count = Integer.parseInt(cell(cells, 7));
			} catch (NumberFormatException e) {
				item.count = 0;
			}
		}
	}

	private static String cell(String[] cells, int index)
	{
		return index < cells.length - 1 ? cells[index].trim() : "";
	}

	/** The text a row shows: a card shows its sender, its text and its likes. */
	static String shownText(String raw)
	{
		if (raw == null) return "";
		if (raw.indexOf('\u0003') < 0) return raw;
		String[] cells = raw.split("\u0003", -1);
		String trailing = cells[cells.length - 1].trim();
		String body = trailing.length() > 0 ? trailing : cell(cells, 10).length() > 0 ? cell(cells, 10) : cell(cells, 13);
		String name = cell(cells, 4);
		String likes = cell(cells, 6);
		StringBuilder shown = new StringBuilder();
		if (name.length() > 0) shown.append(name).append(": ");
		shown.append(body);
		if (likes.matches("[1-9][0-9]*")) shown.append(" (").append(likes).append(" likes)");
		return shown.toString();
	}

	private ConversationRow rowAt(int position)
	{
		synchronized (rows) {
			if (position < 0 || position >= rows.size()) return null;
			return (ConversationRow) rows.get(position);
		}
	}

	/** Copies the rows to the list view on the UI thread and scrolls to the end. */
	public void refreshDisplay()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				synchronized (rows) {
					shownRows = new ArrayList(rows);
				}
				if (adapter != null) adapter.notifyDataSetChanged();
				if (listView != null && shownRows.size() > 0) listView.setSelection(shownRows.size() - 1);
			}
		});
	}

	/** Shows a line of text as the given row type: 1 the user's words, 0 a reply, 2 a note, 12 a message. */
	public int showText(String text, int type)
	{
		if (text == null) return -1;
		return addRow(new ConversationRow(text, type));
	}

	/**
	 * Shows the items as a list. Style 6 is a choice list, 7 a detail list; a tap on a row hands
	 * the list name, the row text and its index to the mode's listItemSelected.
	 */
	public int showList(ArrayList items, int style, VoiceMode mode, String listName)
	{
		return insertListItems(items, style, mode, listName, -1);
	}

	/** As showList, with the rows inserted at a position (or appended when it is -1). */
	public int insertListItems(ArrayList items, int style, VoiceMode mode, String listName, int position)
	{
		if (items == null) return -1;
		String name = listName == null ? "" : listName;
		int first;
		// a list turned off while its tap was handled (setListEnabled(false)) ends there: new rows take taps
		listEnabled = true;
		synchronized (rows) {
			first = (position < 0 || position > rows.size()) ? rows.size() : position;
			for (int i = 0; i < items.size(); i++) {
				Object item = items.get(i);
				ConversationRow row = new ConversationRow(itemText(item), ROW_RESPONSE);
				row.mode = mode;
				row.listName = name;
				row.listIndex = i;
				row.style = style;
				row.value = item;
				rows.add(first + i, row);
				attachItem(row, first + i);
			}
		}
		ListEntry entry = new ListEntry(this, first, first + items.size() - 1, mode, name);
		synchronized (listEntries) {
			listEntries.add(entry);
		}
		currentList = items;
		activeList = items;
		displayedItems = items;
		if (showTryAgainButton) {
			showTryAgainButton = false;
			setSpeakButtonText("Try again");
		}
		refreshDisplay();
		return first;
	}

	private static String itemText(Object item)
	{
		if (item == null) return "";
		if (item instanceof String[]) {
			String[] parts = (String[]) item;
			return parts.length > 1 ? parts[1] : (parts.length == 1 ? parts[0] : "");
		}
		return item.toString();
	}

	/** Splits a newline-separated text into rows and shows them as a list. */
	public int showList(String text, int style, VoiceMode mode, String listName)
	{
		ArrayList items = new ArrayList();
		if (text != null) {
			for (String line : text.split("\n")) {
				if (line.trim().length() > 0) items.add(line);
			}
		}
		return showList(items, style, mode, listName);
	}

	/**
	 * Shows a list of names with a value for each: the names are the rows, the values go to the
	 * mode as the selected text.
	 */
	public int showContextSelector(ArrayList names, ArrayList values, int style, VoiceMode mode, String listName, int startIndex, String header)
	{
		if (header != null && header.length() > 0) showText(header, ROW_INFO);
		int first = showList(names, style, mode, listName);
		if (values != null && first >= 0) {
			synchronized (rows) {
				for (int i = 0; i < names.size() && i < values.size(); i++) {
					ConversationRow row = (ConversationRow) rows.get(first + i);
					row.value = values.get(i);
					row.listIndex = startIndex + i;
				}
			}
		}
		return first;
	}

	/** A list with pictures: the picture addresses are kept with the rows; the text is shown. */
	public int showList(ArrayList lines, ArrayList pictures, int delay, int queue, int style, String header, VoiceMode mode, String listName)
	{
		if (header != null && header.length() > 0) showText(header, ROW_INFO);
		int first = showList(lines, style, mode, listName);
		if (pictures != null && first >= 0) {
			synchronized (rows) {
				for (int i = 0; i < lines.size() && i < pictures.size(); i++) {
					((ConversationRow) rows.get(first + i)).value = pictures.get(i);
				}
			}
		}
		return first;
	}

	/** Speaks a reply, then shows the list under it. */
	public int showListAfterSpeech(ArrayList items, int responseMode, int queue, int style, VoiceMode mode, String listName)
	{
		currentMode = mode != null ? mode : currentMode;
		return showList(items, style, mode, listName);
	}

	/** A tap on a row: list rows go to their mode on a worker thread. */
	public void selectRow(final int position)
	{
		final ConversationRow row = rowAt(position);
		if (row == null || row.listName == null || !row.enabled || !listEnabled) return;
		if (row.mode == null) {
			// Rows of a list without a mode are example requests: a tap runs one.
			runButtonCommand(row.text);
			return;
		}
		currentMode = row.mode;
		new Thread(new Runnable() {
			public void run() {
				try {
					row.mode.listItemSelected(row.listName, Integer.toString(position), row.listIndex);
				} catch (Exception e) {
					logException(e);
				}
			}
		}).start();
	}

	/** A long press on a list row goes to the mode's listItemLongSelected. */
	private boolean longSelectRow(int position)
	{
		ConversationRow row = rowAt(position);
		if (row == null || row.mode == null || row.listName == null) return false;
		try {
			return row.mode.listItemLongSelected(row.listName, Integer.toString(position), row.listIndex);
		} catch (Exception e) {
			logException(e);
			return false;
		}
	}

	/**
	 * A swipe over a list row: the row's mode gets the list name, the row position, the index in
	 * its list and the direction. Returns true when the mode took the swipe.
	 */
	static boolean swipeListRow(ActivityMain activity, int position, String direction)
	{
		return activity.swipeRow(position, direction);
	}

	/** Lists whose modes delete a row only on "delete" ("delete item 2"): a left swipe deletes it so. */
	private static final java.util.List DELETE_ON_SWIPE = java.util.Arrays.asList("taskerNames", "profileNames", "locationNames", "locationReminders", "xmppaccountNames");

	private boolean swipeRow(int position, String direction)
	{
		ConversationRow row = rowAt(position);
		if (row == null || row.mode == null || row.listName == null) return false;
		try {
			if (row.mode.handleSwipe(row.listName, Integer.toString(position), row.listIndex, direction)) return true;
			if (!direction.equals("LEFT") || !DELETE_ON_SWIPE.contains(row.listName)) return false;
			row.mode.listItemSelected(row.listName, "delete", row.listIndex);
			return true;
		} catch (Exception e) {
			logException(e);
			return false;
		}
	}

	/** The text of a row, or null when there is no such row. */
	public String getListItemText(int position)
	{
		ConversationRow row = rowAt(position);
		return row == null ? null : row.text;
	}

	/** The list name of a row ("" for a plain line), or null when there is no such row. */
	public String getListRowTag(int position)
	{
		ConversationRow row = rowAt(position);
		if (row == null) return null;
		return row.listName == null ? "" : row.listName;
	}

	public void setListItemText(int position, String text)
	{
		ConversationRow row = rowAt(position);
		if (row == null) return;
		row.text = text;
		attachItem(row, position);
		refreshDisplay();
	}

	/** The position of the last row (-1 when there is none), as the modes' recording tasks read it. */
	public int getListItemCount()
	{
		synchronized (rows) {
			return rows.size() - 1;
		}
	}

	public void removeListItem(int position)
	{
		synchronized (rows) {
			if (position < 0 || position >= rows.size()) return;
			rows.remove(position);
		}
		refreshDisplay();
	}

	/** Removes count rows starting at position. */
	public void removeListItems(int position, int count)
	{
		synchronized (rows) {
			for (int i = 0; i < count && position >= 0 && position < rows.size(); i++) rows.remove(position);
		}
		refreshDisplay();
	}

	/** Clears the conversation. */
	public void clearList()
	{
		synchronized (rows) {
			rows.clear();
		}
		synchronized (listEntries) {
			listEntries.clear();
		}
		currentList = null;
		activeList = null;
		displayedItems = null;
		refreshDisplay();
	}

	/** Marks a row as the active one (dims the others of its list) or clears that mark. */
	public void setListItemActive(int position, boolean active)
	{
		ConversationRow target = rowAt(position);
		if (target == null) return;
		synchronized (rows) {
			for (Object o : rows) {
				ConversationRow row = (ConversationRow) o;
				if (row.listName != null && row.listName.equals(target.listName) && row.mode == target.mode) {
					row.alpha = (!active || row == target) ? 1.0f : 0.5f;
				}
			}
		}
		refreshDisplay();
	}

	/** Dims the list rows while the modes work on a choice. */
	public void setListAlpha(float alpha)
	{
		listAlpha = alpha;
		refreshDisplay();
	}

	/** Ends the taps on the mode's list of that name. */
	public void finishListSelection(VoiceMode mode, String listName)
	{
		synchronized (rows) {
			for (Object o : rows) {
				ConversationRow row = (ConversationRow) o;
				if (row.mode == mode && (listName == null || listName.equals(row.listName))) row.enabled = false;
			}
		}
		refreshDisplay();
	}

	/** Turns taps on the shown lists on or off. */
	public void setListEnabled(boolean enabled)
	{
		listEnabled = enabled;
		refreshDisplay();
	}

	public void scrollToListItem(final int position)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (listView != null) listView.setSelection(position);
			}
		});
	}

	/** Scrolls so the row at position is shown with count rows after it. */
	public void scrollTo(final int position, final int count)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (listView != null) listView.setSelectionFromTop(position, 0);
			}
		});
	}

	/** The row's value when the list gave one (a picture address, an id), else its text. */
	public Object getListItemValue(int position)
	{
		ConversationRow row = rowAt(position);
		if (row == null) return null;
		return row.value != null ? row.value : row.text;
	}

	/** Shows the full text of a long row in a dialog. */
	public void showFullItem(int position)
	{
		final ConversationRow row = rowAt(position);
		if (row == null) return;
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
				builder.setMessage(row.text.indexOf('<') >= 0 ? Html.fromHtml(row.text) : row.text);
				builder.setPositiveButton("OK", null);
				openDialog = builder.show();
			}
		});
	}

	/** The rows as shown, for the screen dump. */
	public ArrayList getDisplayedLines()
	{
		ArrayList lines = new ArrayList();
		synchronized (rows) {
			for (Object o : rows) lines.add(shownText(((ConversationRow) o).text));
		}
		return lines;
	}

	public boolean useAltFontSize()
	{
		return tutorialView || isInCarMode();
	}

	protected void setStatus(final String text)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (statusView != null) statusView.setText(text);
			}
		});
	}

	// ------------------------------------------------------------------ speaking
	/**
	 * Shows a reply and speaks it. responseMode names the mode whose answer comes next: when the
	 * speech ends, that mode becomes current and listening starts again; 0 asks for no answer.
	 * queue 1 waits for the speech already playing.
	 */
	public void speakMessage(String text, int responseMode, int queue, int rowType, String prefix, Object unused1, Object unused2, Locale locale, Object unused3)
	{
		if (text == null) return;
		if (rowType >= 0) showText((prefix != null ? prefix : "") + text, rowType);
		speakText(text, responseMode, queue == 1, locale);
	}

	/** Shows and speaks a reply; see speakMessage. */
	public void speak(String text, int responseMode)
	{
		speakMessage(text, responseMode, 0, ROW_RESPONSE, null, null, null, null, null);
	}

	/** Shows and speaks a reply; queue 1 lets the speech already playing finish first. */
	public void speak(String text, int responseMode, int queue)
	{
		speakMessage(text, responseMode, queue, ROW_RESPONSE, null, null, null, null, null);
	}

	/** Speaks an announcement without showing it again, on the given audio stream (an AudioManager
	 * STREAM_ constant), e.g. a caller's name over the ringer. */
	public void speak(String text, int responseMode, int queue, int stream)
	{
		speakText(text, responseMode, queue == 1, null, stream);
	}

	/** Shows and speaks a reply in the reading language of the mode. */
	public void speakLocalized(String text, int responseMode, Locale locale, String recognitionLanguage)
	{
		speakMessage(text, responseMode, 0, ROW_RESPONSE, null, null, null, locale, null);
	}

	public void speakLocalized(String text, int responseMode, int queue, Locale locale, Object unused)
	{
		speakMessage(text, responseMode, queue, ROW_RESPONSE, null, null, null, locale, null);
	}

	/** Speaks a message already shown as a transcript row. */
	public void speakTranscript(String text, int responseMode, int queue)
	{
		speakText(text, responseMode, queue == 1, null);
	}

	/** Speaks with the voice and language a greeting asked for. */
	public void speakWithVoice(String text, int responseMode, Locale locale, String voice)
	{
		speakMessage(text, responseMode, 0, ROW_RESPONSE, null, null, null, locale, null);
	}

	/** Shows and speaks a reply; queue 1 lets the speech already playing finish first. */
	public void showResponse(String text, int responseMode, int queue)
	{
		speakMessage(text, responseMode, queue, ROW_RESPONSE, null, null, null, null, null);
	}

	private void speakText(String text, int responseMode, boolean queue, Locale locale)
	{
		speakText(text, responseMode, queue, locale, AudioManager.STREAM_MUSIC);
	}

	private void speakText(String text, int responseMode, boolean queue, Locale locale, int stream)
	{
		if (text == null) return;
		String spoken = Html.fromHtml(text).toString().trim();
		if (spoken.length() == 0) {
			speechCompleted(responseMode);
			return;
		}
		String id;
		synchronized (utteranceModes) {
			id = "utt" + (++utteranceCount);
			utteranceModes.put(id, Integer.valueOf(responseMode));
		}
		lastSpokenText = spoken;
		sayAgainText = spoken;
		synchronized (spokenLog) {
			spokenLog.add(spoken);
		}
		if (muted || speechEngine == null) {
			onUtteranceCompleted(id);
			return;
		}
		speaking = true;
		speakingActive = true;
		setStatus("Speaking...");
		if (listening) cancelListening();
		try {
			if (locale != null) speechEngine.setLanguage(locale);
			Bundle params = new Bundle();
			params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
			int result = speechEngine.speak(spoken, queue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, params, id);
			if (result == TextToSpeech.ERROR && !ttsReady) {
				synchronized (queuedSpeech) {
					queuedSpeech.add(new Object[] { spoken, id });
				}
			}
		} catch (Exception e) {
			logException(e);
			onUtteranceCompleted(id);
		}
	}

	private void flushQueuedSpeech()
	{
		ArrayList pending;
		synchronized (queuedSpeech) {
			pending = new ArrayList(queuedSpeech);
			queuedSpeech.clear();
		}
		for (Object o : pending) {
			Object[] item = (Object[]) o;
			speechEngine.speak((String) item[0], TextToSpeech.QUEUE_ADD, null, (String) item[1]);
		}
	}

	/** The last text handed to the speech engine. */
	public String getLastSpokenText()
	{
		return lastSpokenText;
	}

	/**
	 * The speech engine finished an utterance. When nothing else is queued, the mode named when it
	 * was spoken gets speechCompleted and, unless it takes over, listening starts again.
	 * "-1" ends every pending utterance.
	 */
	public void onUtteranceCompleted(String utteranceId)
	{
		Integer responseMode;
		boolean last;
		synchronized (utteranceModes) {
			if ("-1".equals(utteranceId)) {
				responseMode = Integer.valueOf(0);
				utteranceModes.clear();
			} else {
				responseMode = (Integer) utteranceModes.remove(utteranceId);
			}
			last = utteranceModes.isEmpty();
		}
		if (!last) return;
		speaking = false;
		speakingActive = false;
		speechCompleted(responseMode == null ? 0 : responseMode.intValue());
	}

	private void speechCompleted(int responseMode)
	{
		setStatus(listening ? "Listening..." : "Ready");
		if (responseMode == 0 || closing) return;
		boolean handled = false;
		VoiceMode mode = setCurrentMode(responseMode);
		if (mode != null) {
			try {
				handled = mode.speechCompleted(responseMode);
			} catch (Exception e) {
				logException(e);
			}
		}
		if (!handled && responseMode != 9999 && listeningEnabled && micEnabled && isActive) startListeningDelayed(listenDelay);
	}

	/** Milliseconds between the end of a reply and listening again. */
	private long listenDelay = 300;

	/** Sets the pause before listening again after a reply, in seconds. */
	public void setDelay(float seconds)
	{
		listenDelay = Math.max(0L, (long) (seconds * 1000));
	}

	private VoiceMode setCurrentMode(int modeIdentifier)
	{
		VoiceMode mode = getMode(modeIdentifier);
		if (mode != null) currentMode = mode;
		return mode;
	}

	/** Stops the speech that is playing and drops what is queued. */
	public void stopSpeech()
	{
		synchronized (utteranceModes) {
			utteranceModes.clear();
		}
		synchronized (queuedSpeech) {
			queuedSpeech.clear();
		}
		try {
			if (speechEngine != null) speechEngine.stop();
		} catch (Exception e) {
			logException(e);
		}
		speaking = false;
		speakingActive = false;
		speechInterrupted = true;
	}

	/** Mutes or unmutes the spoken replies (kept in the IamMuted setting). */
	public void setMuted(boolean mute)
	{
		muted = mute;
		if (mute) stopSpeech();
		if (db != null) db.saveState("IamMuted", mute ? "true" : "false");
	}

	/** Sets the music stream to a share of its maximum (1.0 = full). */
	public void setVolume(float level)
	{
		if (audioManager == null) return;
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * Math.max(0f, Math.min(1f, level))), 0);
	}

	/** Plays a short tone; a lower level is quieter. */
	public void playFeedback(float level)
	{
		try {
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, Math.round(100 * level));
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		} catch (Exception e) {
			Log.d(TAG, "no tone: " + e);
		}
	}

	public void playBeep()
	{
		if (useVoiceRecBeep) playFeedback(beepVolume > 0 ? beepVolume : 0.5f);
	}

	public void playEndBeep()
	{
		if (useVoiceRecBeep) playFeedback((beepVolume > 0 ? beepVolume : 0.5f) * 0.8f);
	}

	// ------------------------------------------------------------------ listening
	/** The input level the recognizer last reported (dB) and the audio bytes heard. */
	public float inputLevel;
	public long bytesHeard;

	/** Feeds the recognizer's callbacks to the screen; results go to processResults. */
	class VoiceInputListener implements RecognitionListener
	{
		public void onReadyForSpeech(Bundle params)
		{
			listening = true;
			listeningActive = true;
			recognizerStopped = false;
			setStatus("Listening...");
		}

		public void onBeginningOfSpeech()
		{
			lastListenTime = System.currentTimeMillis();
		}

		public void onRmsChanged(float rmsdB)
		{
			inputLevel = rmsdB;
		}

		public void onBufferReceived(byte[] buffer)
		{
			if (buffer != null) bytesHeard += buffer.length;
		}

		public void onEndOfSpeech()
		{
			setStatus("Thinking...");
		}

		public void onError(int error)
		{
			listening = false;
			listeningActive = false;
			recognizerStopped = true;
			setProcessing(false);
			if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
				setStatus("Tap Speak to talk to " + assistantName);
				if ((keepListening || hotMic) && isActive && !closing) startListeningDelayed(1000);
			} else {
				setStatus("Recognizer error " + error);
			}
		}

		public void onResults(Bundle results)
		{
			listening = false;
			listeningActive = false;
			recognizerStopped = true;
			ArrayList<String> phrases = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (phrases == null || phrases.isEmpty()) {
				onError(SpeechRecognizer.ERROR_NO_MATCH);
				return;
			}
			processResults(phrases, 0);
		}

		public void onPartialResults(Bundle partialResults)
		{
			ArrayList<String> partial = partialResults == null ? null : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (partial != null && !partial.isEmpty()) setStatus(partial.get(0) + "...");
		}

		public void onEvent(int eventType, Bundle params)
		{
			logDebug("recognizer event " + eventType);
		}
	}

	/** Starts the recognizer on the UI thread. */
	public void startListening()
	{
		if (closing || !micEnabled) return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (speechRecognizer == null) {
						speechRecognizer = SpeechRecognizer.createSpeechRecognizer(ActivityMain.this);
						speechRecognizer.setRecognitionListener(recognitionListener);
					}
					recognizerService = ActivityMain.this;
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
					intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
					if (audioManager != null) savedSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
					recognizerStopped = false;
					listening = true;
					listeningActive = true;
					lastListenTime = System.currentTimeMillis();
					speechRecognizer.startListening(intent);
					setStatus("Listening...");
					if (speakButton != null) speakButton.setText("Speak");
				} catch (Exception e) {
					listening = false;
					logException(e);
				}
			}
		});
	}

	public void startListeningDelayed(long delay)
	{
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!speaking && !listening) startListening();
			}
		}, delay);
	}

	/** Asks the recognizer to stop; StopTask forces a cancel when it does not within a second. */
	public void stopListening()
	{
		listening = false;
		listeningActive = false;
		if (recognizerStopTask != null) return;
		recognizerStopTimer = new Timer();
		recognizerStopTask = new StopTask(this, false);
		recognizerStopTimer.schedule(recognizerStopTask, 0);
	}

	/** Drops the utterance being listened to. */
	public void cancelListening()
	{
		listening = false;
		listeningActive = false;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (speechRecognizer != null) speechRecognizer.cancel();
				} catch (Exception e) {
					logException(e);
				}
				recognizerStopped = true;
			}
		});
	}

	public boolean isListening()
	{
		return listening;
	}

	/** Listening on (starts the recognizer) or off (cancels it). */
	public void setListening(boolean on)
	{
		if (on) startListening();
		else cancelListening();
		setProcessing(false);
	}

	/** Drops the recognizer and starts a fresh one. */
	public void restartRecognizer()
	{
		resetRecognizer();
		startListening();
	}

	/** Runs PeriodicCheckTask after the delay: it restarts the recognizer if it stopped listening. */
	public void scheduleCheck(long delay)
	{
		if (closing) return;
		if (checkTimer == null) checkTimer = new Timer();
		checkTimer.schedule(new PeriodicCheckTask(this), delay);
	}

	/** Turns the microphone use on or off; off also stops listening. */
	public void setMicEnabled(boolean enabled)
	{
		micEnabled = enabled;
		if (!enabled) cancelListening();
	}

	/** Shows the busy indicator. */
	public void setProcessing(final boolean busy)
	{
		isBusy = busy;
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressView != null) progressView.setVisibility(busy ? View.VISIBLE : View.GONE);
			}
		});
	}

	public boolean isBusy()
	{
		return isBusy;
	}

	private void cancelTimers()
	{
		if (checkTimer != null) checkTimer.cancel();
		if (alarmMonitorTimer != null) alarmMonitorTimer.cancel();
		if (recognizerStopTimer != null) recognizerStopTimer.cancel();
		if (finishTimer != null) finishTimer.cancel();
		if (timeoutTimer != null) timeoutTimer.cancel();
		checkTimer = null;
		alarmMonitorTimer = null;
	}

	// ------------------------------------------------------------------ recognized text
	private ReplaceWordDatabase replaceWords;
	private int workers = 0;

	/**
	 * The recognizer's phrases for one utterance, best first. They are handled on a worker thread:
	 * see handleResults.
	 */
	public void processResults(final ArrayList results, final int source)
	{
		if (results == null || results.isEmpty()) return;
		synchronized (this) {
			workers++;
		}
		setProcessing(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					handleResults(results, source);
				} catch (Exception e) {
					logException(e);
				} finally {
					synchronized (ActivityMain.this) {
						workers--;
					}
					setProcessing(false);
				}
			}
		}).start();
	}

	/** True while recognized text is still being handled. */
	public synchronized boolean isProcessing()
	{
		return workers > 0;
	}

	/**
	 * Handles the phrases of one utterance on the calling thread: word replacements are applied,
	 * the phrases become the alternatives the modes read, then each phrase (best first) is
	 * recognized through the service and handed to the matching modes until one takes it.
	 */
	public boolean handleResults(ArrayList results, int source)
	{
		ArrayList phrases = new ArrayList();
		for (Object o : results) {
			if (o == null) continue;
			String phrase = applyReplacements(o.toString().trim());
			if (phrase.length() > 0 && !phrases.contains(phrase)) phrases.add(phrase);
		}
		if (phrases.isEmpty()) return false;
		String top = (String) phrases.get(0);
		lastListenTime = System.currentTimeMillis();
		speechInterrupted = false;
		answerCanceled = false;
		boolean choicesWereShown = clearAlternativesShown();
		setRecognitionResults(phrases);

		// The mode asked for free text (dictation): the words go to it as they are.
		if (dictationMode && currentMode != null) {
			dictationMode = false;
			try {
				if (currentMode.handleVoiceResults(phrases)) return true;
			} catch (Exception e) {
				logException(e);
			}
		}

		String lower = top.toLowerCase(Locale.US);
		if (lower.equals("clear conversation") || lower.equals("clear screen") || lower.equals("clear")) {
			clearList();
			return true;
		}
		if (!licensed) {
			showText(top, ROW_USER);
			speak("This copy of " + appName + " is not licensed. Please purchase it from the Market.", 0);
			return true;
		}
		if (recognition == null || !serviceConnected) {
			showText(top, ROW_USER);
			speak("I am still getting ready. " + tryAgainText + " in a moment.", 0);
			return false;
		}

		Vector firstMatches = null;
		String firstPhrase = top;
		int tries = Math.min(phrases.size(), 5);
		// The mode that asked a question (its dialog grammar and rule set) parses the answer first.
		VoiceMode asking = currentMode;
		if (asking != null && recognition.getActiveGrammar(asking) != null && recognition.getExpectedRule(asking) != null) {
			for (int i = 0; i < tries; i++) {
				String phrase = (String) phrases.get(i);
				Vector parses = recognition.recognizeUsingMode(phrase, asking, false);
				if (parses.isEmpty()) parses = recognition.recognizeUsingMode(phrase, asking, true);
				if (parses.isEmpty()) continue;
				setProcessing(false);
				try {
					if (asking.processParseResults(phrase, parses, true)) return true;
				} catch (Exception e) {
					logException(e);
				}
			}
		}
		for (int i = 0; i < tries; i++) {
			String phrase = (String) phrases.get(i);
			Vector matches = recognition.recognizeRemote(phrase, null, false);
			if (matches.isEmpty()) matches = recognition.recognizeRemote(phrase, null, true);
			if (matches.isEmpty()) matches = recognition.recognizeSecondPassRemote(phrase);
			recognition.clearSecondPassGrammars();
			if (!matches.isEmpty() && firstMatches == null) {
				firstMatches = matches;
				firstPhrase = phrase;
			}
			if (dispatchMatches(phrase, matches, true)) return true;
		}
		// No mode took a phrase on the first pass: the best match gets it without that check.
		if (firstMatches != null && dispatchMatches(firstPhrase, firstMatches, false)) return true;

		showText(top, ROW_USER);
		if (choicesWereShown) speak(tryAgainText, 0);
		else speak("Sorry, I did not understand \"" + top + "\". " + tryAgainText + ".", 0);
		return false;
	}

	/**
	 * Hands the parses to their modes, grouped by mode in the order they came. first true lets a
	 * mode decline what it does not handle.
	 */
	private boolean dispatchMatches(String phrase, Vector matches, boolean first)
	{
		ArrayList order = new ArrayList();
		Hashtable parsesByMode = new Hashtable();
		for (Object o : matches) {
			Object[] pair = (Object[]) o;
			RuleParse parse = (RuleParse) pair[0];
			VoiceMode mode = (VoiceMode) pair[1];
			if (mode == null || parse == null) continue;
			Vector parses = (Vector) parsesByMode.get(mode);
			if (parses == null) {
				parses = new Vector();
				parsesByMode.put(mode, parses);
				order.add(mode);
			}
			parses.add(parse);
		}
		for (Object o : order) {
			VoiceMode mode = (VoiceMode) o;
			try {
				VoiceMode previous = currentMode;
				currentMode = mode;
				// The text is parsed: the busy indicator goes off as the mode takes it over.
				setProcessing(false);
				if (mode.processParseResults(phrase, (Vector) parsesByMode.get(mode), first)) return true;
				currentMode = previous;
			} catch (Exception e) {
				logException(e);
			}
		}
		return false;
	}

	/** Replaces whole words as the ReplaceWord table says. */
	private String applyReplacements(String text)
	{
		try {
			if (replaceWords == null) replaceWords = new ReplaceWordDatabase(this);
			replaceWords.refresh();
			if (replaceWords.matchPairs == null || replaceWords.matchPairs.isEmpty()) return text;
			String padded = " " + text.toLowerCase(Locale.US) + " ";
			boolean changed = false;
			for (Object o : replaceWords.matchPairs) {
				String[] pair = (String[]) o;
				if (padded.contains(pair[0])) {
					padded = padded.replace(pair[0], pair[1]);
					changed = true;
				}
			}
			return changed ? padded.trim() : text;
		} catch (Exception e) {
			logException(e);
			return text;
		}
	}

	/** Makes the phrases the alternatives every mode reads, under each of its names. */
	private void setRecognitionResults(ArrayList phrases)
	{
		ArrayList list = new ArrayList(phrases);
		recognitionResults = list;
		recognitionAlternatives = list;
		recognizedPhrases = list;
		recognitionMatches = list;
		recognizedAlternatives = list;
		spokenAlternatives = list;
		matchCandidates = list;
		alternativeResults = list;
		alternativeTexts = list;
		alternatives = list;
		alternativeList = list;
		alternatePhrases = list;
		alternateResults = list;
		lastAlternatives = list;
		rawAlternatives = list;
		selectAlternatives = list;
		lastResults = list;
		pendingList = list;
		pendingNames = list;
		nameList = list;
		wildcardData = list;
		wildcardChoices = list;
		lastOptions = list;
		lastMatchList = list;
		hypotheses = list;
		if (!keepLastResults) {
			recentEntries = list;
			diaryDescriptions = list;
			patternMacros = list;
		}
	}

	/** Clears every "alternatives shown" flag; returns whether one was set. */
	private boolean clearAlternativesShown()
	{
		boolean any = showingResultList || showingAlternatives || showingCandidates || showingChoices
				|| alternativesShown || alternativesDisplayed || choiceListShown || choicesShown || matchListShown
				|| optionsPending || phraseListShown || wildcardChoicesShown || pendingFlag || awaitingListChoice
				|| choiceListActive || listPending || resultsPending || showingAlternates;
		showingResultList = showingAlternatives = showingCandidates = showingChoices = false;
		alternativesShown = alternativesDisplayed = choiceListShown = choicesShown = matchListShown = false;
		optionsPending = phraseListShown = wildcardChoicesShown = pendingFlag = false;
		awaitingListChoice = choiceListActive = listPending = resultsPending = showingAlternates = false;
		keepLastResults = false;
		return any;
	}

	/** Runs each text as if it had been said, one after the other, on the calling thread. */
	public void processCommands(ArrayList commands, int commandId)
	{
		if (commands == null) return;
		for (Object o : new ArrayList(commands)) {
			if (o == null) continue;
			ArrayList one = new ArrayList();
			one.add(o.toString());
			handleResults(one, commandId);
		}
	}

	/**
	 * The id of the mode whose grammar takes the phrase (a known command), or 0. wildcards true
	 * also tries the wildcard rules.
	 */
	public int findCommandId(String phrase, boolean wildcards)
	{
		if (phrase == null || recognition == null || !serviceConnected) return 0;
		try {
			recognition.setRemoteTestOnly(true);
			Vector matches = recognition.recognizeRemote(phrase, null, false);
			if (matches.isEmpty() && wildcards) matches = recognition.recognizeRemote(phrase, null, true);
			for (Object o : matches) {
				VoiceMode mode = (VoiceMode) ((Object[]) o)[1];
				if (mode != null) return mode.modeIdentifier;
			}
		} catch (Exception e) {
			logException(e);
		} finally {
			recognition.setRemoteTestOnly(false);
		}
		return 0;
	}

	/** True when the phrase is a command some mode's grammar takes. */
	public boolean isValidCommand(String phrase)
	{
		return findCommandId(phrase, false) > 0;
	}

	/** Runs the requests of a shortcut or a list one after the other; rows are texts or String[] with the text at [1]. */
	public void runRequests(ArrayList requests, int responseMode)
	{
		if (requests == null) return;
		ArrayList texts = new ArrayList();
		for (Object o : requests) texts.add(itemText(o));
		processCommands(texts, responseMode);
	}

	/** The key the home-screen shortcuts this app makes carry: random, made once and kept. */
	public String shortcutKey()
	{
		String key = db.getState("ShortcutKey");
		if (key == null || key.length() == 0) db.saveState("ShortcutKey", key = java.util.UUID.randomUUID().toString());
		return key;
	}

	/** Runs a button's command as a spoken request. */
	public void runButtonCommand(String command)
	{
		if (command == null || command.length() == 0) return;
		ArrayList one = new ArrayList();
		one.add(command);
		processResults(one, 0);
	}

	/** Readies the screen for requests a shortcut runs: stops listening and speech. */
	public void prepareRequests()
	{
		cancelListening();
		stopSpeech();
		setPanelVisible("REQUESTS", true);
	}

	// ------------------------------------------------------------------ one job, several names
	// Replies (text, the mode that answers next)
	public void respond(String text, int responseMode) { speak(text, responseMode); }
	public void say(String text, int responseMode) { speak(text, responseMode); }
	public void speakResponse(String text, int responseMode) { speak(text, responseMode); }
	public void showResponse(String text, int responseMode) { speak(text, responseMode); }
	public void promptReply(String text, int responseMode) { speak(text, responseMode); }
	// Replies with the queue flag
	public void say(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void sayResponse(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void speakAndDisplay(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void speakAndShow(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void respondQueued(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void speakQueued(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void respondAndWait(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void respondWithState(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void showResponseWithFlag(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void displayResponse(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void promptSpeech(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	// Replies in a language
	public void speakInLanguage(String text, int responseMode, Locale locale, String recognitionLanguage) { speakLocalized(text, responseMode, locale, recognitionLanguage); }
	public void speakWithLanguage(String text, int responseMode, Locale locale, String recognitionLanguage) { speakLocalized(text, responseMode, locale, recognitionLanguage); }
	public void respondWithLanguage(String text, int responseMode, Locale locale, String recognitionLanguage) { speakLocalized(text, responseMode, locale, recognitionLanguage); }
	// Echo of the user's words and other shown lines (text, row type)
	public void showUserText(String text, int type) { showText(text, type); }
	public void showUserInput(String text, int type) { showText(text, type); }
	public void displayText(String text, int type) { showText(text, type); }
	public void showRecognizedText(String text, int type) { showText(text, type); }
	public void showRecognized(String text, int type) { showText(text, type); }
	public void showUtterance(String text, int type) { showText(text, type); }
	public void showCommand(String text, int type) { showText(text, type); }
	public void addMessage(String text, int type) { showText(text, type); }
	public void addUserMessage(String text, int type) { showText(text, type); }
	public void addChatLine(String text, int type) { showText(text, type); }
	public void addTranscript(String text, int type) { showText(text, type); }
	public void addLogEntry(String text, int type) { showText(text, type); }
	public void echoText(String text, int type) { showText(text, type); }
	public void displayMessage(String text, int type) { showText(text, type); }
	public void displayPhrase(String text, int type) { showText(text, type); }
	// Rows
	public String getListItem(int position) { return getListItemText(position); }
	public String findListItem(int position) { return getListItemText(position); }
	public String getListItemLabel(int position) { return getListItemText(position); }
	public String getItemText(int position) { return getListItemText(position); }
	public String getListRowText(int position) { return getListItemText(position); }
	public String getListItemId(int position) { return getListRowTag(position); }
	public void setListItem(int position, String text) { setListItemText(position, text); }
	public void setListItemLabel(int position, String text) { setListItemText(position, text); }
	public void updateListItem(int position, String text) { setListItemText(position, text); }
	public void updateListRow(int position, String text) { setListItemText(position, text); }
	public void updateOption(int position, String text) { setListItemText(position, text); }
	public void updateSettingText(int position, String text) { setListItemText(position, text); }
	public void removeLine(int position) { removeListItem(position); }
	public void removeChatLine(int position) { removeListItem(position); }
	public void removeTranscriptItem(int position) { removeListItem(position); }
	public int getLineCount() { return getListItemCount(); }
	public int getEntryCount() { return getListItemCount(); }
	public void clearScreen() { clearList(); }
	public void clearDisplay() { clearList(); }
	public void clearWindow(int responseMode) { clearList(); }
	public void expandListItem(int position) { showFullItem(position); }
	public void setItemAlpha(float alpha) { setListAlpha(alpha); }
	public void giveFeedback(float alpha) { setListAlpha(alpha); }
	public void animateList(float alpha) { setListAlpha(alpha); }
	public void setOptionsEnabled(boolean enabled) { setListEnabled(enabled); }
	// Lists (items, style, mode, list name)
	public int displayList(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int showChoiceList(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int showChoices(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int showListDialog(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int showListItems(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int showOptions(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int showSelector(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int showResultList(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int presentList(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int showTextList(String text, int style, VoiceMode mode, String listName) { return showList(text, style, mode, listName); }
	/** Rows the user can tap to run them as requests. */
	public int showItemList(ArrayList items, int style) { return showList(items, style == 0 ? LIST_DETAIL : style, null, "commands"); }
	// Lists after a reply (items, reply mode, queue, style, mode, list name)
	public int showChoiceList(ArrayList items, int responseMode, int queue, int style, VoiceMode mode, String listName) { return showListAfterSpeech(items, responseMode, queue, style, mode, listName); }
	public int showListWithState(ArrayList items, int responseMode, int queue, int style, VoiceMode mode, String listName) { return showListAfterSpeech(items, responseMode, queue, style, mode, listName); }
	public int showChoicesAfter(ArrayList items, int responseMode, int queue, int style, VoiceMode mode, String listName) { return showListAfterSpeech(items, responseMode, queue, style, mode, listName); }
	public int showListDialogWithMode(ArrayList items, int responseMode, int queue, int style, VoiceMode mode, String listName) { return showListAfterSpeech(items, responseMode, queue, style, mode, listName); }
	public int speakAndDisplayList(ArrayList items, int responseMode, int queue, int style, VoiceMode mode, String listName) { return showListAfterSpeech(items, responseMode, queue, style, mode, listName); }
	public int showChoiceDialog(ArrayList items, int responseMode, int queue, int style, VoiceMode mode, String listName) { return showListAfterSpeech(items, responseMode, queue, style, mode, listName); }
	/** A single result spoken, and shown as a one-row list of the mode. */
	public int showResult(String text, int responseMode, int queue, int style, VoiceMode mode, String listName)
	{
		speak(text, responseMode, queue, 1);
		ArrayList items = new ArrayList();
		items.add(text);
		return showListAfterSpeech(items, responseMode, queue, style, mode, listName);
	}
	// Lists of names with values (names, values, style, mode, list name, first index, header)
	public int showFriendList(ArrayList names, ArrayList values, int style, VoiceMode mode, String listName, int start, String header) { return showContextSelector(names, values, style, mode, listName, start, header); }
	public int showFullList(ArrayList names, ArrayList values, int style, VoiceMode mode, String listName, int start, String header) { return showContextSelector(names, values, style, mode, listName, start, header); }
	public int showInlineList(ArrayList names, ArrayList values, int style, VoiceMode mode, String listName, int start, String header) { return showContextSelector(names, values, style, mode, listName, start, header); }
	public int showChoicesWithValues(ArrayList names, ArrayList values, int style, VoiceMode mode, String listName, int start, String header) { return showContextSelector(names, values, style, mode, listName, start, header); }
	public int showSelectionList(ArrayList names, ArrayList values, int style, VoiceMode mode, String listName, int start, String header) { return showContextSelector(names, values, style, mode, listName, start, header); }
	// The mode is done with its list
	public void finishListAction(VoiceMode mode, String listName) { finishListSelection(mode, listName); }
	public void optionsHandled(VoiceMode mode, String listName) { finishListSelection(mode, listName); }
	public void setListHandler(VoiceMode mode, String listName) { finishListSelection(mode, listName); }
	public void listClosed(VoiceMode mode, String listName) { finishListSelection(mode, listName); }
	public void clearSelection(VoiceMode mode, String listName) { finishListSelection(mode, listName); }
	// The mode that takes the next answer
	public void switchMode(int modeIdentifier) { setActiveMode(modeIdentifier); }
	public void setPendingMode(int modeIdentifier) { setActiveMode(modeIdentifier); }
	public void setDisplayMode(int modeIdentifier) { setActiveMode(modeIdentifier); }
	public void notifyState(int modeIdentifier) { setActiveMode(modeIdentifier); }
	public void setRecordingState(int modeIdentifier) { setActiveMode(modeIdentifier); }
	public void closeMode(int modeIdentifier) { endMode(modeIdentifier); }
	public void clearMode(int modeIdentifier) { endMode(modeIdentifier); }
	public void setActiveMode(VoiceMode mode, String listName) { currentMode = mode; }
	public void registerList(VoiceMode mode, String listName) { currentMode = mode; }
	// Launching
	public boolean launchIntent(Intent intent) { return startIntent(intent); }
	public boolean launchActivity(Intent intent) { return startIntent(intent); }
	// Listening
	public void stopRecognition() { setListening(false, false); }
	public void muteRecognition() { setListening(false, false); }
	public void muteRecognizer() { setListening(false, false); }
	public void pauseRecognition() { setListening(false, false); }
	public void stopInput() { setListening(false, false); }
	public void startRecognition() { setListening(true, true); }
	public void unmuteRecognition() { setListening(true, false); }
	public void enableRecognizer() { setListening(true, false); }
	public void resumeListening() { setListening(true, true); }
	public void restartListening() { setListening(true, true); }
	public void setInputState(boolean on, boolean restart) { setListening(on, restart); }
	public void setOpenMic(boolean on, boolean restart) { setListening(on, restart); }
	public void setRecognizerState(boolean on, boolean restart) { setListening(on, restart); }
	public void setListenState(boolean on, boolean restart) { setListening(on, restart); }
	public void updateListeningState(boolean on) { setListening(on, on); }
	public void setListeningState(int responseMode, boolean on) { if (responseMode > 0) setActiveMode(responseMode); setListening(on, on); }
	// Speech
	public void stopSpeaking() { stopSpeech(); }
	public void pauseSpeech() { stopSpeech(); }
	public void cancelSpeech() { stopSpeech(); }
	public void cancelPendingSpeech() { stopSpeech(); }
	public void enableSpeech(boolean on) { setMuted(!on); }
	public void playClickFeedback(float level) { playFeedback(level); }
	public void restoreVolume() { restoreAudio(); }
	// Panels
	public void refreshTab(String panel, boolean visible) { setPanelVisible(panel, visible); }
	public void refreshSection(String panel, boolean visible) { setPanelVisible(panel, visible); }
	public void showPanel(String panel, boolean visible) { setPanelVisible(panel, visible); }
	public void showView(String panel, boolean visible) { setPanelVisible(panel, visible); }
	public void showSection(String panel, boolean visible) { setPanelVisible(panel, visible); }
	public void setListVisible(boolean visible) { setPanelVisible("REQUESTS", visible); }
	public void refreshState() { refreshDisplay(); }
	public void refreshUi() { refreshDisplay(); }
	public void setRecordingUi(boolean recording) { setProcessing(recording); }
	public void setInputVisible(boolean visible) { setSpeakButtonVisible(visible); }
	// Messages and logs
	public void showStatus(String text) { setStatus(text); }
	public void showStatusMessage(String text) { setStatus(text); }
	public void showError(String text) { showMessage(text, ROW_INFO); }
	public void showErrorMessage(String text) { showMessage(text, ROW_INFO); }
	public void showError(Exception e) { logException(e); showMessage(e.getLocalizedMessage(), ROW_INFO); }
	public void showToast(String text) { showMessage(text); }
	public void reportMessage(String text) { logMessage(text); }
	public void log(String text) { logMessage(text); }
	public void logDebug(String text) { if (debug) logMessage(text); }
	public void logXmppMessage(String text) { logMessage("XMPP: " + text); }
	public void logError(String text) { logMessage(text, Log.ERROR); }
	public void logError(Exception e) { logException(e); }
	public void reportException(Exception e) { logException(e); }
	public void reportError(Exception e) { logException(e); }
	public void handleException(Exception e) { logException(e); }
	public void handleException(Exception e, boolean silent) { logException(e); if (!silent) showError(e); }
	public int findActionId(String phrase, boolean wildcards) { return findCommandId(phrase, wildcards); }
	public boolean isKnownName(String phrase) { return isValidCommand(phrase); }
	public boolean isMusicPlaying() { return isPlayingMusic(); }
	public void executeCommands(ArrayList commands, int commandId) { processCommands(commands, commandId); }
	public void processInputList(ArrayList phrases, int source) { processResults(phrases, source); }

	// ------------------------------------------------------------------ modes and activities
	/** Makes the mode with this id the one that takes the next answer; 0 leaves none. */
	public void setActiveMode(int modeIdentifier)
	{
		if (modeIdentifier == 0) currentMode = null;
		else setCurrentMode(modeIdentifier);
	}

	/** The mode is done: it stops being the current one. */
	public void endMode(int modeIdentifier)
	{
		if (currentMode != null && currentMode.modeIdentifier == modeIdentifier) currentMode = null;
		setProcessing(false);
	}

	/** Ends the taps on the last list shown and hands the next answer to the given mode. */
	public void closeChoiceList(int modeIdentifier)
	{
		ListEntry last = null;
		synchronized (listEntries) {
			if (!listEntries.isEmpty()) last = (ListEntry) listEntries.get(listEntries.size() - 1);
		}
		if (last != null) finishListSelection(last.player, last.label);
		setActiveMode(modeIdentifier);
	}

	/** Shows follow-up requests without speaking; a tap runs one. */
	public int presentListQuiet(ArrayList items, int modeIdentifier, boolean quiet)
	{
		if (modeIdentifier != 0) setActiveMode(modeIdentifier);
		if (!quiet) speak(items.size() == 1 ? "You can say: " + items.get(0) : "You can say one of these.", 0);
		return showList(items, LIST_DETAIL, null, "commands");
	}

	/**
	 * Starts an activity (from any thread); returns false when no app takes the intent, which is
	 * reported, not thrown.
	 */
	public boolean startIntent(Intent intent)
	{
		if (intent == null) return false;
		try {
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			showMessage("No application can handle this request.", ROW_INFO);
		} catch (Exception e) {
			logException(e);
		}
		return false;
	}

	/** Opens the navigation to an address. */
	public void showDirections(String address)
	{
		if (address == null) return;
		startIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q=" + android.net.Uri.encode(address))));
	}

	private VoiceMode returnMode;

	/**
	 * Opens another app for the mode (the browser, to save a bookmark); when the user comes back,
	 * the mode's handleReturnFromOtherActivity runs.
	 */
	public void startOtherActivity(boolean expectReturn, VoiceMode mode, String address)
	{
		returnMode = expectReturn ? mode : null;
		Intent intent;
		if (address != null && address.length() > 0) {
			intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(address));
		} else {
			intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
		}
		startIntent(intent);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		final VoiceMode mode = returnMode;
		returnMode = null;
		if (mode != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						mode.handleReturnFromOtherActivity();
					} catch (Exception e) {
						logException(e);
					}
				}
			}).start();
		}
	}

	/** Results of activities the modes started go to every mode; each checks its request code. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		ArrayList modes;
		synchronized (recognitionModes) {
			modes = new ArrayList(recognitionModes);
		}
		for (Object o : modes) {
			try {
				((VoiceMode) o).onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				logException(e);
			}
		}
	}

	/** Sends the app to the background; the modes use it after a reminder that started it. */
	public void exitToBackground(boolean finish)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				moveTaskToBack(true);
			}
		});
		if (finish) {
			activityToFinish = this;
			finishTimer = new Timer();
			finishTimer.schedule(new ActivityFinishTask(this), 1000);
		}
	}

	public boolean wasStartedInBackground()
	{
		return startedInBackground;
	}

	/** Hands a job to the service's job queue. */
	public boolean queueJob(String queue, String jobName, String jobType, Bundle data)
	{
		try {
			if (remoteService != null) return remoteService.submitJob(queue, jobName, jobType, data);
		} catch (Exception e) {
			logException(e);
			handleServiceFailure();
		}
		return false;
	}

	/** Drops the queued messages whose key starts with the prefix. */
	public void discardMessages(String prefix, String name)
	{
		if (BackgroundService.queue != null) BackgroundService.queue.discard(prefix, name);
	}

	/** Holds (or releases) the queued messages whose key starts with the prefix. */
	public void holdQueue(String prefix, boolean hold)
	{
		if (BackgroundService.queue != null) BackgroundService.queue.holdPrefix(prefix, hold);
	}

	/** Asks the service to reload what it keeps from the stores (calendar, accounts). */
	public void refreshCalendar()
	{
		try {
			if (remoteService != null) remoteService.refresh();
		} catch (Exception e) {
			logException(e);
		}
	}

	public void refreshAlarms() { refreshCalendar(); }

	public void refreshAccounts()
	{
		try {
			if (remoteService != null) remoteService.reload();
			// the service logs the chat accounts in again
			if (remoteService != null) remoteService.sync();
		} catch (Exception e) {
			logException(e);
		}
	}

	/** Shows or hides the busy indicator and redraws the rows (the refresh timer tasks call it). */
	public void refresh(boolean on)
	{
		setProcessing(on);
		refreshDisplay();
	}

	/** Contacts as rows [id, display name]; selection is a Contacts query selection or null. */
	public ArrayList loadContacts(String selection)
	{
		ArrayList result = new ArrayList();
		android.database.Cursor cursor = null;
		try {
			cursor = getContentResolver().query(android.provider.ContactsContract.Contacts.CONTENT_URI,
					new String[] { android.provider.ContactsContract.Contacts._ID, android.provider.ContactsContract.Contacts.DISPLAY_NAME },
					selection, null, null);
			while (cursor != null && cursor.moveToNext()) result.add(new String[] { cursor.getString(0), cursor.getString(1) });
		} catch (Exception e) {
			logException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	// ------------------------------------------------------------------ listening state
	/**
	 * Turns the microphone use on or off. On with restart starts listening now; off cancels the
	 * utterance being heard.
	 */
	public void setListening(boolean on, boolean restart)
	{
		micEnabled = on;
		if (!on) cancelListening();
		else if (restart) startListening();
	}

	private final Hashtable panels = new Hashtable();

	/** Shows or hides a panel; "REQUESTS" is the conversation list. */
	public void setPanelVisible(final String panel, final boolean visible)
	{
		panels.put(panel, Boolean.valueOf(visible));
		panelShown = visible;
		if (!"REQUESTS".equals(panel)) return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (listView != null) listView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	public void setPanelShown(boolean shown)
	{
		setPanelVisible("REQUESTS", shown);
	}

	private void setSpeakButtonText(final String text)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (speakButton != null) speakButton.setText(text);
			}
		});
	}

	private void setSpeakButtonVisible(final boolean visible)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (speakButton != null) speakButton.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void setBusy(boolean busy)
	{
		setProcessing(busy);
	}

	// ------------------------------------------------------------------ audio
	private int savedMusicVolume = -1;
	private float micGain = 0.5f;
	private MediaPlayer shownPlayer;

	/** Stops listening and speech before a recording starts, and keeps the music volume. */
	public void prepareForRecording()
	{
		cancelListening();
		stopSpeech();
		if (audioManager != null) savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** The gain the recording modes ask for; kept for the next recording. */
	public void setMicGain(float gain)
	{
		micGain = gain;
		if (db != null) db.saveState("MicGain", Float.toString(gain));
	}

	/** Puts back the music volume saved before a recording or a volume change. */
	public void restoreAudio()
	{
		if (audioManager != null && savedMusicVolume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
			savedMusicVolume = -1;
		}
		if (audioManager != null && savedSystemVolume > 0 && !keepStreamVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0);
		}
	}

	/** Frees the sound-effect player and a recorder left running. */
	public void releaseAudio()
	{
		try {
			if (effectPlayer != null) effectPlayer.release();
		} catch (Exception e) {
			logException(e);
		}
		effectPlayer = null;
		try {
			if (activeRecorder != null) activeRecorder.release();
		} catch (Exception e) {
			logException(e);
		}
		activeRecorder = null;
	}

	/** A message is playing: the status line says so; the player is kept so it can be stopped. */
	public void showPlayer(MediaPlayer player, boolean visible)
	{
		shownPlayer = visible ? player : null;
		setStatus(visible ? "Playing message..." : "Ready");
	}

	public void playerPaused(MediaPlayer player)
	{
		if (player == shownPlayer) setStatus("Paused");
	}

	public boolean isPlayingMusic()
	{
		return audioManager != null && audioManager.isMusicActive();
	}

	public boolean isBluetoothConnected()
	{
		return audioManager != null && (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn());
	}

	/** Updates the music progress shown by the Music page's seek bar. */
	public void updateProgress()
	{
		if (progressRunnable != null) handler.post(progressRunnable);
	}

	// ------------------------------------------------------------------ calls
	private boolean listeningBeforeCall;

	/** A call came in: speech and listening stop until it ends. */
	public void pauseForCall()
	{
		listeningBeforeCall = listening;
		pausedForCall = true;
		stopSpeech();
		cancelListening();
	}

	public void resumeAfterCall()
	{
		pausedForCall = false;
		if (listeningBeforeCall) startListening();
	}

	public void clearCallState()
	{
		pausedForCall = false;
		awaitingResponse = false;
		listeningBeforeCall = false;
	}

	// ------------------------------------------------------------------ device
	public boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isConnected()
	{
		return isNetworkAvailable();
	}

	public boolean isPlusAvailable()
	{
		return plusClient != null && isNetworkAvailable();
	}

	public boolean isInCarMode()
	{
		return uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_CAR;
	}

	/** Small screens (under 360 dp wide) use the compact layout. */
	public boolean isCompactLayout()
	{
		return getResources().getConfiguration().smallestScreenWidthDp < 360;
	}

	/** The light theme uses the alternate (dark) menu icons. */
	public boolean useAlternateMenuIcon()
	{
		return useTextColor || blueBackground;
	}

	/** The device's Android id (Context.getDeviceId is the virtual-device number, an int). */
	public String getAndroidId()
	{
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "unknown" : id;
	}

	/** Keeps the screen on and lights it (a reminder or alarm came in). */
	public void wakeScreen()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		});
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (screenLock == null) screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "eva:screen");
			if (!screenLock.isHeld()) screenLock.acquire(10 * 60 * 1000L);
		} catch (Exception e) {
			logException(e);
		}
	}

	/** Lets the screen go off again. */
	public void releaseScreen()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		});
		try {
			if (screenLock != null && screenLock.isHeld()) screenLock.release();
		} catch (Exception e) {
			logException(e);
		}
	}

	public void setSleeping(boolean sleeping)
	{
		if (sleeping) releaseScreen();
		else wakeScreen();
	}

	/** Posts a notification; a tap opens this screen. */
	public void showNotification(int id, String title, String text)
	{
		try {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent open = new Intent(this, getClass());
			open.putExtra("BringFront", "true");
			android.app.PendingIntent pending = android.app.PendingIntent.getActivity(this, id, open, android.app.PendingIntent.FLAG_IMMUTABLE);
			android.app.Notification.Builder builder = new android.app.Notification.Builder(this)
					.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text)
					.setContentIntent(pending).setAutoCancel(true);
			nm.notify(id, builder.build());
		} catch (Exception e) {
			logException(e);
		}
	}

	/** An alert tone at the given volume (0..100). */
	public void showAlert(int volume)
	{
		playFeedback(volume / 100f);
	}

	// ------------------------------------------------------------------ messages and logs
	/** A short message on the screen. */
	public void showMessage(final String text)
	{
		if (text == null) return;
		logMessage(text);
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ActivityMain.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** A message shown as a line of the conversation of the given row type. */
	public void showMessage(String text, int type)
	{
		if (text == null) return;
		logMessage(text);
		showText(text, type);
	}

	public void logMessage(String text)
	{
		logMessage(text, Log.DEBUG);
	}

	/** Writes to the log at a level (a Log priority). */
	public void logMessage(String text, int level)
	{
		Log.println(level >= Log.VERBOSE && level <= Log.ASSERT ? level : Log.DEBUG, TAG, text == null ? "null" : text);
	}

	public void logException(Exception e)
	{
		if (e == null) return;
		Log.e(TAG, e.toString(), e);
	}

	// ------------------------------------------------------------------ dialogs and text prompts
	/**
	 * Asks for a line of text. The text goes to the mode's setEdittext; cancel hands it an empty
	 * cancel marker through setEditCancel.
	 */
	public void showTextPrompt(final String title, final String preset, final VoiceMode mode, final int kind)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText edit = new EditText(ActivityMain.this);
				if (preset != null) edit.setText(preset);
				if (kind == 2) edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
				builder.setTitle(title);
				builder.setView(edit);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String text = edit.getText().toString();
						dialogActive = false;
						new Thread(new Runnable() {
							public void run() {
								if (mode == null) return;
								if (kind == 1) mode.setUsername(text);
								else if (kind == 2) mode.setPassword(text);
								else mode.setEdittext(text);
							}
						}).start();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogActive = false;
						if (mode != null) mode.setEditCancel(edit.getText().toString());
					}
				});
				dialogActive = true;
				activeDialog = openDialog = builder.show();
			}
		});
	}

	/** The message editor of a posting mode, with its text. */
	public void showEditDialog(boolean open, VoiceMode mode, String text)
	{
		if (open) showTextPrompt("Edit your message", text, mode, 0);
	}

	public void showNamePrompt(boolean open, VoiceMode mode, String name)
	{
		if (open) showTextPrompt("Name", name, mode, 0);
	}

	public void showList(boolean open, VoiceMode mode, String preset) { showNamePrompt(open, mode, preset); }
	public void presentText(boolean open, VoiceMode mode, String preset) { showNamePrompt(open, mode, preset); }
	/** A text prompt whose answer goes to the mode's setUsername (the chat account steps). */
	public void promptInput(boolean open, VoiceMode mode, String preset) { if (open) showTextPrompt("User name", preset, mode, 1); }

	public void showUsernameDialog(boolean open, VoiceMode mode)
	{
		if (open) showTextPrompt("User name", null, mode, 1);
	}

	public void showPasswordDialog(boolean open, VoiceMode mode)
	{
		if (open) showTextPrompt("Password", null, mode, 2);
	}

	public void enterMode(boolean open, VoiceMode mode) { showPasswordDialog(open, mode); }

	/**
	 * A tutorial step asks for a value: OK hands "step&gt;NEWVAL&gt;value&gt;NEWDISPVAL&gt;value" with the
	 * step number and option back to the tutorial's listItemSelected. The value is lower case
	 * unless anyCase.
	 */
	private void showStepDialog(final String title, final String message, final EditText edit, final ArrayList choices, final String preset,
			final VoiceMode mode, final String stepName, final String stepNumber, final int option, final String buttonLabel, final boolean anyCase)
	{
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					showStepDialog(title, message, edit, choices, preset, mode, stepName, stepNumber, option, buttonLabel, anyCase);
				}
			});
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		if (message != null && choices == null) builder.setMessage(message);
		final String[] picked = new String[] { preset };
		if (choices != null) {
			String[] labels = (String[]) choices.toArray(new String[0]);
			int checked = preset == null ? -1 : choices.indexOf(preset);
			builder.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					picked[0] = (String) choices.get(which);
				}
			});
		} else if (edit != null) {
			builder.setView(edit);
		}
		builder.setPositiveButton(buttonLabel == null || buttonLabel.length() == 0 ? "OK" : buttonLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogActive = false;
				String value = edit != null ? edit.getText().toString().trim() : picked[0];
				if (value == null || mode == null) return;
				if (!anyCase) value = value.toLowerCase(Locale.US);
				mode.listItemSelected(stepName + ">NEWVAL>" + value + ">NEWDISPVAL>" + value, stepNumber, option);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogActive = false;
			}
		});
		dialogActive = true;
		activeDialog = openDialog = builder.show();
	}

	public void showTextEditDialog(ActivityMain owner, String title, String message, EditText edit, VoiceMode mode, String stepName, String stepNumber, int option, String instructions, String buttonLabel)
	{
		showStepDialog(title, message, edit, null, null, mode, stepName, stepNumber, option, buttonLabel, false);
	}

	public void showTextEditDialog(ActivityMain owner, String title, String message, EditText edit, VoiceMode mode, String stepName, String stepNumber, int option, String instructions)
	{
		showStepDialog(title, message, edit, null, null, mode, stepName, stepNumber, option, null, false);
	}

	public void showTextEditDialogAnyCase(ActivityMain owner, String title, String message, EditText edit, VoiceMode mode, String stepName, String stepNumber, int option, String instructions, String buttonLabel)
	{
		showStepDialog(title, message, edit, null, null, mode, stepName, stepNumber, option, buttonLabel, true);
	}

	public void showChoiceDialog(ArrayList choices, String title, String preset, VoiceMode mode, String stepName, String stepNumber, int option, String instructions, String buttonLabel)
	{
		showStepDialog(title, instructions, null, choices, preset, mode, stepName, stepNumber, option, buttonLabel, true);
	}

	/** Shows a view as a pop-up over the conversation. */
	public void showPopup(final View view, final boolean focusable, final boolean fullScreen, Object anchor, final boolean dismissOnTouch, VoiceMode mode)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (popup != null && popup.isShowing()) popup.dismiss();
				popup = new PopupWindow(view, fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
				popup.setOutsideTouchable(dismissOnTouch);
				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						popupShown = false;
					}
				});
				View root = getWindow().getDecorView();
				popup.showAtLocation(root, android.view.Gravity.CENTER, 0, 0);
				popupShown = true;
			}
		});
	}

	public boolean isPopupShown()
	{
		return popupShown;
	}

	/** false closes the pop-up shown. */
	public void setPopupShown(boolean shown)
	{
		popupShown = shown;
		if (!shown) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (popup != null && popup.isShowing()) popup.dismiss();
				}
			});
		}
	}

	/** Closes a pending dialog or prompt. */
	public void resetPrompt()
	{
		pendingPrompt = null;
		runOnUiThread(new Runnable() {
			public void run() {
				if (openDialog != null && openDialog.isShowing()) openDialog.dismiss();
				dialogActive = false;
			}
		});
	}

	/** Drops the pending prompt and the alternatives of the last utterance. */
	public void resetInput()
	{
		resetPrompt();
		clearAlternativesShown();
		pendingCommand = null;
	}

	public void resetDisplay()
	{
		setProcessing(false);
		setPopupShown(false);
		refreshDisplay();
	}

	// ------------------------------------------------------------------ settings the tutorial changes
	/** The tutorial's own larger-text view. */
	public void setTutorialView(boolean on)
	{
		tutorialView = on;
		displayChanged = true;
		refreshDisplay();
	}

	public void setNormalizeText(boolean on)
	{
		normalizeText = on;
	}

	public void setShortenLevel(int level)
	{
		shortenLevel = level;
	}

	/** Reads the profile settings again after the tutorial changed them. */
	public void updateProfile()
	{
		if (db != null) db.refreshProfile();
		loadSettings();
		refreshDisplay();
	}

	/** The calendar settings changed: the service reloads reminders. */
	public void applyCalendarSettings()
	{
		refreshCalendar();
	}

	/** The profile changed: settings are read again, unless deferred the screen shows it, its commands run. */
	public void onProfileChanged(boolean defer)
	{
		loadSettings();
		if (!defer) {
			String name = db.getCurrentProfileName();
			if (name != null) showText("Profile: " + name, ROW_INFO);
			refreshDisplay();
		}
		String[] profile = db.getProfile(null);
		if (profile == null || profile[2] == null) return;
		ArrayList commands = new ArrayList();
		for (String command : profile[2].split("\\|")) if (command.trim().length() > 0) commands.add(command);
		processCommands(commands, 0);
	}

	/** Switches to a screen of the profile menu. */
	public void showScreen(String screen)
	{
		currentScreen = screen;
		refreshDisplay();
	}

	/** The first-use setup: the setup mode takes the next answers. */
	public void showSetupScreen()
	{
		setActiveMode(10002);
		setTutorialView(false);
	}

	public void onTaskerTaskSent()
	{
		showMessage("Tasker task sent");
	}

	// ------------------------------------------------------------------ home key
	/** The home-key action on a press: a double tap needs a second press; the default always listens. */
	public void executeAction(String action)
	{
		if (action == null || ("Double Tap".equals(action) && homeKeyPressedAgain)) performHomeKeyAction(action);
	}

	/** Starts listening, or stops when already listening. */
	public void performHomeKeyAction(String action)
	{
		if (listening) stopListening();
		else startListening();
	}

	/** Lists the home-screen apps and opens the chosen one (kept in the HomeActivity setting). */
	public void selectHomeActivity(int index)
	{
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		java.util.List infos = getPackageManager().queryIntentActivities(home, 0);
		if (index < 0 || index >= infos.size()) return;
		android.content.pm.ResolveInfo info = (android.content.pm.ResolveInfo) infos.get(index);
		String component = info.activityInfo.packageName + "/" + info.activityInfo.name;
		if (db != null) db.saveState("HomeActivity", component);
		home.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent(home);
	}

	/**
	 * Picks row number itemNumber (1 = first) of the last list shown: "select" taps it, "delete"
	 * swipes it left. Returns false when there is no such row.
	 */
	public boolean selectListItem(String listType, String itemFunction, int itemNumber, String utterance)
	{
		ListEntry last = null;
		synchronized (listEntries) {
			for (int i = listEntries.size() - 1; i >= 0 && last == null; i--) {
				ListEntry entry = (ListEntry) listEntries.get(i);
				if (listType == null || listType.length() == 0 || listType.equals("list") || listType.equals(entry.label)) last = entry;
			}
		}
		if (last == null) return false;
		int position = last.startPos + itemNumber - 1;
		if (itemNumber < 1 || position > last.endPos || rowAt(position) == null) return false;
		if (itemFunction != null && (itemFunction.equals("delete") || itemFunction.equals("remove"))) return swipeRow(position, "LEFT");
		selectRow(position);
		return true;
	}

	// ------------------------------------------------------------------ queued prompts
	/** Adds an item to the queue of prompts waiting for the user; returns its id. */
	public int addQueuedItem(String text)
	{
		synchronized (queuedItems) {
			int id = nextItemId++;
			queuedItems.add(new Object[] { Integer.valueOf(id), text });
			return id;
		}
	}

	/** The id of the oldest queued item, or -1. */
	public int getQueuedItemId()
	{
		synchronized (queuedItems) {
			return queuedItems.isEmpty() ? -1 : ((Integer) ((Object[]) queuedItems.get(0))[0]).intValue();
		}
	}

	public String getQueuedItem(int id)
	{
		synchronized (queuedItems) {
			for (Object o : queuedItems) {
				Object[] item = (Object[]) o;
				if (((Integer) item[0]).intValue() == id) return (String) item[1];
			}
		}
		return null;
	}

	public void removeQueuedItem(int id)
	{
		synchronized (queuedItems) {
			for (int i = 0; i < queuedItems.size(); i++) {
				if (((Integer) ((Object[]) queuedItems.get(i))[0]).intValue() == id) {
					queuedItems.remove(i);
					return;
				}
			}
		}
	}

	// ------------------------------------------------------------------ alarms and reminders
	/** Whether a prompt may be shown now: no dialog open, not speaking and not listening. */
	public boolean canPrompt()
	{
		return !dialogActive && !speaking && !listening && !closing;
	}

	/** Whether the user is in the middle of a request. */
	public boolean isTaskActive()
	{
		return isProcessing() || speaking || listening;
	}

	/** Ends the request under way. */
	public void closeTask()
	{
		cancelListening();
		stopSpeech();
		currentMode = null;
		setProcessing(false);
	}

	/** An alarm rings under music: asks whether to stop it. */
	public void promptStopAlarm()
	{
		alarmPromptShown = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("An alarm is ringing. Stop it?");
		builder.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alarmPromptShown = false;
				if (alarmAlert != null) alarmAlert.stop(ActivityMain.this, false);
				setAlarmRinging(false);
			}
		});
		builder.setNegativeButton("Snooze", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alarmPromptShown = false;
				if (alarmAlert != null) alarmAlert.stop(ActivityMain.this, true);
				setAlarmRinging(false);
			}
		});
		activeDialog = openDialog = builder.show();
	}

	/** Checks again in 15 s for an alarm ringing under music. */
	public void restartAlarmMonitor()
	{
		if (closing) return;
		if (alarmMonitorTimer == null) alarmMonitorTimer = new Timer();
		alarmMonitorTimer.schedule(new AlarmMonitorTask(this), 15 * 1000L);
	}

	public void setAlarmRinging(boolean ringing)
	{
		alarmRinging = ringing;
		if (!ringing) {
			alarmShowing = false;
			alarmNotice = null;
		}
	}

	/** The next reminder sequence number (kept in the ReminderSequence setting). */
	public int nextReminderSequence()
	{
		reminderSequence = db != null ? db.getInt("ReminderSequence") : reminderSequence;
		return reminderSequence + 1;
	}

	public void saveReminderSequence(int sequence)
	{
		reminderSequence = sequence;
		if (db != null) db.setInt("ReminderSequence", sequence);
	}

	// ------------------------------------------------------------------ proximity and shake
	private long proximityPressTime = 0;

	/** The hand covers the proximity sensor: the time is kept to tell a wave from a hold. */
	public void startProximityPress()
	{
		proximityPressTime = System.currentTimeMillis();
	}

	/** The hand went away: a wave (under 1.5 s) starts listening. */
	public void onProximityReleased(float distance)
	{
		long held = System.currentTimeMillis() - proximityPressTime;
		proximityPressTime = 0;
		if (held > 0 && held < 1500) activateByProximity();
	}

	public void activateByProximity()
	{
		if (!listening && !speaking && isActive) startListening();
	}

	public void onShakeDetected()
	{
		activateByProximity();
	}

	public void resetProximityState()
	{
		proximityPressTime = 0;
	}

	/** Sensor input is ignored while a dialog or pop-up is open or when turned off. */
	public boolean isSensorInputBlocked()
	{
		return !sensorInputEnabled || dialogActive || popupShown;
	}

	/** NFC tag text may run only when it is a command the grammars know. */
	public boolean isDescriptionAllowed(String description)
	{
		return isValidCommand(description);
	}

	/** A car-page button: sends its broadcast and shows that it ran. */
	public void runMonitorCommand(final String intentName, final Button button)
	{
		if (intentName == null) return;
		sendBroadcast(new Intent(intentName));
		runOnUiThread(new Runnable() {
			public void run() {
				if (button != null) button.setPressed(false);
			}
		});
	}

	// ------------------------------------------------------------------ more names the modes use
	public VoiceMode appsMode, locationMode, shortcutsRec, smsModeHandler, menuListener;
	public ArrayList hypotheses;
	public boolean awaitingListChoice, choiceListActive, listPending, resultsPending, showingAlternates;
	public boolean confirmDisabled;
	/** Keeps the microphone open after an unrecognized utterance. */
	public boolean hotMic = false;
	/** Shows the speak button as "Try again" with the next list. */
	public boolean showTryAgainButton = false;
	public TrueKnowledgeClient knowledgeClient;
	public PlaceDatabase locationHelper;
	/** The notebooks waiting to be uploaded: memos, diary entries and lists. */
	public MemoStore primaryQueue;
	public CloudSync secondaryQueue, tertiaryQueue;
	public SocialAccounts socialAccounts = new SocialAccounts();
	public NicknameStore nicknameStore = new NicknameStore();
	public PlayerState mediaService;
	public LevelMeter fftVisualizer;
	public android.media.AudioRecord audioDevice;
	private boolean carModeOn = false;
	private boolean sleeping = false;
	private boolean ourActivity = true;

	/** The social-network clients of the profile in use. */
	public static class SocialAccounts
	{
		public TwitterAccessor twitter;
		public ApiClient facebook;
		public PlusClient plus;
	}

	/** Spoken names of Twitter friends with their screen names, as [name, screen name] rows. */
	public static class NicknameStore
	{
		public ArrayList nicknames = new ArrayList();

		/** Reads the friends' names from Twitter; names are kept in lower case as they are spoken. */
		public void load(TwitterFriendsHelper friends)
		{
			if (friends == null) return;
			ArrayList rows = friends.queryUsersWithFields(new String[] { "name", "screenname" }, null, null);
			ArrayList pairs = new ArrayList();
			if (rows != null) {
				for (Object o : rows) {
					String[] row = (String[]) o;
					if (row.length > 1 && row[0] != null && row[1] != null) pairs.add(new String[] { row[0].toLowerCase(Locale.US), row[1] });
				}
			}
			nicknames = pairs;
		}
	}

	/** What the music player is doing, for the car page. */
	public class PlayerState
	{
		private int playState = 0;
		private String statusText = "";

		/** 0 pauses the music, 1 plays it. */
		public void setPlayState(int state)
		{
			playState = state;
			if (musicPlayer == null) return;
			if (state == 0) musicPlayer.pause();
			else musicPlayer.play();
		}

		/** Reads the track and the playing state again. */
		public void refresh()
		{
			if (musicPlayer == null) {
				statusText = "";
				return;
			}
			boolean playing = musicPlayer.isPlaying();
			playState = playing ? 1 : 0;
			String track = musicPlayer.getTrackName();
			String artist = musicPlayer.getArtistName();
			statusText = (playing ? "Playing" : "Paused") + (track != null ? ": " + track : "") + (artist != null ? " - " + artist : "");
		}

		public String getStatusText()
		{
			return statusText;
		}

		public int getPlayState()
		{
			return playState;
		}
	}

	/** The sound level heard by the audio device, read on its own thread for the car page's visualizer. */
	public class LevelMeter implements Runnable
	{
		private volatile boolean running = false;
		public volatile float level = 0f;

		public void startFft()
		{
			if (running || audioDevice == null) return;
			running = true;
			new Thread(this).start();
		}

		public void stopFft()
		{
			running = false;
		}

		public void run()
		{
			short[] buffer = new short[1024];
			try {
				audioDevice.startRecording();
				while (running && audioDevice != null) {
					int n = audioDevice.read(buffer, 0, buffer.length);
					double sum = 0;
					for (int i = 0; i < n; i++) sum += buffer[i] * (double) buffer[i];
					level = n > 0 ? (float) Math.sqrt(sum / n) / 32768f : 0f;
				}
			} catch (Exception e) {
				logException(e);
			} finally {
				running = false;
				try {
					if (audioDevice != null) audioDevice.stop();
				} catch (Exception e) {
					Log.d(TAG, "audio stop: " + e);
				}
			}
		}
	}

	/** Opens the microphone for the level meter; audioDevice stays null when it cannot. */
	public void initAudioDevice()
	{
		try {
			int size = android.media.AudioRecord.getMinBufferSize(8000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
			android.media.AudioRecord record = new android.media.AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 2048));
			if (record.getState() == android.media.AudioRecord.STATE_INITIALIZED) {
				audioDevice = record;
				if (fftVisualizer == null) fftVisualizer = new LevelMeter();
			} else {
				record.release();
			}
		} catch (Exception e) {
			logException(e);
		}
	}

	// Replies
	public void addDialog(String text, int responseMode) { speak(text, responseMode); }
	public void showPrompt(String text, int responseMode) { speak(text, responseMode); }
	public void addDialogEntry(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void queueSpeech(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void speakWithMode(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void showListHeader(String text, int responseMode, int queue) { showResponse(text, responseMode, queue); }
	public void showPromptWithTryAgain(String text, int responseMode, int queue)
	{
		showTryAgainButton = true;
		showResponse(text, responseMode, queue);
	}
	/** Speaks a reply and shows it as a row the user can tap (the mode's list of that name). */
	public int showSelectableResponse(String text, int responseMode, int queue, int style, VoiceMode mode, String listName)
	{
		speakText(text, responseMode, queue == 1, null);
		ArrayList items = new ArrayList();
		items.add(text);
		return showList(items, style, mode, listName);
	}
	public void displayUtterance(String text, int type) { showText(text, type); }
	public void showDebug(String text) { if (debug) showText(text, ROW_INFO); logMessage(text); }
	public void showException(Exception e) { showError(e); }
	// Lists
	public int showMenu(ArrayList items, int style, VoiceMode mode, String listName) { return showList(items, style, mode, listName); }
	public int showSuggestionList(String text, int style, VoiceMode mode, String listName) { return showList(text, style, mode, listName); }
	public int displayList(ArrayList names, ArrayList values, int style, VoiceMode mode, String listName, int start, String header) { return showContextSelector(names, values, style, mode, listName, start, header); }
	public int showListPrompt(ArrayList lines, ArrayList values, int responseMode, int queue, int style, String header, VoiceMode mode, String listName) { return showList(lines, values, responseMode, queue, style, header, mode, listName); }
	/** Inserts rows after a row (position), or appends them when position is 0 or less. */
	public int addListItems(ArrayList items, int style, VoiceMode mode, String listName, int position, String how) { return insertListItems(items, style, mode, listName, position > 0 ? position : -1); }
	public void removeItems(int position, int count) { removeListItems(position, count); }
	public String getDialogText(int position) { return getListItemText(position); }
	public void setDialogText(int position, String text) { setListItemText(position, text); }
	public String getFeedItemText(int position) { return getListItemText(position); }
	public void updateFeedItem(int position, String text) { setListItemText(position, text); }
	public String getSuggestion(int position) { return getListItemText(position); }
	public FeedItem getDialogItem(int position) { return getFeedItem(position); }
	public void refreshDialog() { refreshDisplay(); }
	public void refreshFeed() { refreshDisplay(); }
	public void setListPosition(int position, int count) { scrollTo(position, count); }
	public void listFinished(VoiceMode mode, String listName) { finishListSelection(mode, listName); }
	public void dismissList(int modeIdentifier) { closeChoiceList(modeIdentifier); }
	public void updateMode(int modeIdentifier) { setActiveMode(modeIdentifier); }
	public void sendHandlerMessage(final int modeIdentifier)
	{
		handler.post(new Runnable() {
			public void run() {
				notifyState(modeIdentifier);
			}
		});
	}
	public void resumeMode(int modeIdentifier) { setActiveMode(modeIdentifier); }
	public void finishMode(int modeIdentifier) { endMode(modeIdentifier); }
	public void playClickSound(float level) { playFeedback(level); }
	public void setMessageHold(String prefix, boolean hold) { holdQueue(prefix, hold); }
	public boolean isKnownCommand(String phrase) { return isValidCommand(phrase); }
	public void startRecognizer() { setListening(true, true); }
	public void resumeRecognition() { sleeping = false; wakePausedForMusic = false; setListening(true, true); }
	public void stopWakeListener() { setListening(false, false); }
	// Text prompts
	public void showEditText(boolean open, VoiceMode mode, String title) { if (open) showTextPrompt(title, null, mode, 0); }
	public void showTextInput(boolean open, VoiceMode mode, String preset) { if (open) showTextPrompt("Enter the value", preset, mode, 1); }
	public void showPasswordInput(boolean open, VoiceMode mode) { showPasswordDialog(open, mode); }

	/** The row as a FeedItem (its list name, level and card fields), or null. */
	public FeedItem getFeedItem(int position)
	{
		ConversationRow row = rowAt(position);
		return row == null ? null : row.item;
	}

	/** Hands the delivery of the held messages to the service. */
	public void processHeldMessages()
	{
		try {
			if (remoteService != null) remoteService.flush();
		} catch (Exception e) {
			logException(e);
		}
	}

	/** Ends the taps of every list shown so far, before a list is built again. */
	public void resetListDisplay()
	{
		synchronized (rows) {
			for (Object o : rows) {
				ConversationRow row = (ConversationRow) o;
				if (row.listName != null) row.enabled = false;
			}
		}
		refreshDisplay();
	}

	public void prepareProfileList() { resetListDisplay(); }

	/** The profile menu changed accounts: the aliases follow the new clients and the nicknames are read again. */
	public void reloadMenu()
	{
		twitterClient = twitterAccessor;
		socialAccounts.twitter = twitterAccessor;
		socialAccounts.facebook = apiClient;
		socialAccounts.plus = plusClient;
		final TwitterFriendsHelper friends = twitterFriends;
		new Thread(new Runnable() {
			public void run() {
				try {
					nicknameStore.load(friends);
				} catch (Exception e) {
					logException(e);
				}
			}
		}).start();
		refreshDisplay();
	}

	/** Shows a detail's text in a dialog. */
	public void showDetailDialog(VoiceMode mode, String listName, String rowPosition, int index, String title, final String message)
	{
		final String heading = title;
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
				builder.setTitle(heading);
				builder.setMessage(message == null ? "" : (message.indexOf('<') >= 0 ? Html.fromHtml(message) : message));
				builder.setPositiveButton("OK", null);
				activeDialog = openDialog = builder.show();
			}
		});
	}

	/** A setting's help; "Change" edits it as a tap on the row would. */
	public void showSettingHelp(final VoiceMode mode, final String listName, final String rowPosition, final int index, final String settingName, final String help)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
				builder.setTitle(settingName);
				if (help != null && help.length() > 0) builder.setMessage(Html.fromHtml(help));
				builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Thread(new Runnable() {
							public void run() {
								mode.listItemSelected(listName, rowPosition, index);
							}
						}).start();
					}
				});
				builder.setNegativeButton("Close", null);
				activeDialog = openDialog = builder.show();
			}
		});
	}

	/**
	 * Picks a setting value from string arrays: the labels are shown, and the value at the picked
	 * index goes back to the mode as "key&gt;NEWVAL&gt;value&gt;NEWDISPVAL&gt;label".
	 */
	public void editSetting(VoiceMode mode, String settingKey, String rowPosition, int index, String title,
			int valuesId, int labelsId, String currentValue)
	{
		showChoiceDialog(mode, settingKey, rowPosition, index, title, getResources().getStringArray(valuesId),
				getResources().getStringArray(labelsId), currentValue);
	}

	/**
	 * Picks a setting value: the labels are shown, and the value at the picked index goes back
	 * to the mode's listItemSelected as "key&gt;NEWVAL&gt;value&gt;NEWDISPVAL&gt;label".
	 */
	public void showChoiceDialog(final VoiceMode mode, final String settingKey, final String rowPosition, final int index, String title,
			final String[] values, final String[] labels, String currentValue)
	{
		int checked = -1;
		for (int i = 0; i < values.length; i++) if (values[i].equals(currentValue)) checked = i;
		final int preset = checked;
		final String heading = title;
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
				builder.setTitle(heading);
				builder.setSingleChoiceItems(labels, preset, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialogActive = false;
						final String choice = settingKey + ">NEWVAL>" + values[Math.min(which, values.length - 1)] + ">NEWDISPVAL>" + labels[which];
						new Thread(new Runnable() {
							public void run() {
								mode.listItemSelected(choice, rowPosition, index);
							}
						}).start();
					}
				});
				builder.setNegativeButton("Cancel", null);
				dialogActive = true;
				activeDialog = openDialog = builder.show();
			}
		});
	}

	/** Closes any dialog or pop-up on the screen. */
	public void dismissDialogs()
	{
		resetPrompt();
		setPopupShown(false);
	}

	// Feeds
	/** Checks Facebook now for up to count posts; &gt;0 posts found, 0 none, &lt;0 not possible. */
	public int checkFacebook(int count)
	{
		// -6: the feed checking is not running yet.
		if (BackgroundService.facebookChecker == null) return -6;
		return BackgroundService.facebookChecker.checkFeed(false, count);
	}

	public int checkTwitter(int count)
	{
		if (BackgroundService.streamManager == null) return -1;
		return BackgroundService.streamManager.checkTwitterFeed(false, count);
	}

	/** Marks a job of the job engine done. */
	public void completeJob(int jobNumber, String userName)
	{
		AVXSubsystemMgr manager = AVXSubsystemMgr.getInstance();
		if (manager != null) manager.completeJob(jobNumber, userName);
	}

	/** Chat contacts as [id, name] rows; null reads every contact. */
	public ArrayList getXmppContacts(String selection)
	{
		if (selection == null && xmppAccountDatabase != null) return xmppAccountDatabase.loadContacts();
		return loadContacts(selection);
	}

	/** Sends a chat message through the chat account of the recipient id. */
	public void sendXmppMessage(String recipient, String message)
	{
		XmppConnector.get(this).send(recipient, message);
	}

	// Car page
	public String getCurrentSong()
	{
		return musicPlayer == null ? null : musicPlayer.getTrackName();
	}

	public boolean isCarModeOn()
	{
		return carModeOn || isInCarMode();
	}

	/** Turns the platform car mode on or off. */
	public void toggleCarMode()
	{
		carModeOn = !isCarModeOn();
		try {
			if (carModeOn) uiModeManager.enableCarMode(0);
			else uiModeManager.disableCarMode(0);
			// the service's sensors follow car mode (its wave starts listening while the screen is off)
			db.saveState("InCarMode", carModeOn ? "On" : "Off");
			if (remoteService != null) remoteService.setActive(true);
		} catch (Exception e) {
			logException(e);
		}
		refreshDisplay();
	}

	/** Keeps the screen on in the car when KeepAwakeCar is on. */
	public void updateKeepAwake()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (keepAwakeCar) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/** Whether the screen may start listening on its own (false while another app has the audio). */
	public void setOurActivity(boolean ours)
	{
		ourActivity = ours;
		micEnabled = ours;
	}

	/** Drops the recognizer; the next listen makes a fresh one. */
	public void resetRecognizer()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (speechRecognizer != null) speechRecognizer.destroy();
				} catch (Exception e) {
					logException(e);
				}
				speechRecognizer = null;
				listening = false;
			}
		});
	}

	/** The screen sleeps: it may go dark and stops listening until woken. */
	public void startSleeping()
	{
		sleeping = true;
		cancelListening();
		releaseScreen();
		setStatus("Sleeping");
	}

	/** Keeps the last menu (5) or button (6) picked on the car page. */
	public void recordSelection(int position, int kind)
	{
		if (db != null) db.saveState(kind == 5 ? "LastCarMenuSelection" : "LastCarButtonSelection", Integer.toString(position));
	}

	// Setup
	/** The setup got the user's name: the welcome counts as given. */
	public void beginWelcome()
	{
		welcomeShown = true;
		welcomeSpoken = true;
		suggestionPending = false;
	}

	public void setSetupComplete(boolean complete)
	{
		skipSetup = complete;
		if (db != null) db.saveState("SetupComplete", complete ? "true" : "false");
	}

	/** The mode's grammar of that name becomes the one the next answer is parsed with. */
	public void activateGrammar(VoiceMode mode, String grammarName)
	{
		currentMode = mode;
		if (recognition != null) recognition.setExpectedGrammar(mode, grammarName);
	}


	/**
	 * Speaks a message and shows it as a card row of the mode's list: the row is the encoded card
	 * fields (prefix) followed by the text.
	 */
	public int addCardEntry(String text, int responseMode, int queue, int style, String prefix, VoiceMode mode, String listName, Locale locale, Object unused)
	{
		ArrayList items = new ArrayList();
		items.add((prefix != null ? prefix : "") + (text != null ? text : ""));
		int first = showList(items, style, mode, listName);
		// a card's text may carry links and line breaks as HTML: the words are spoken
		speakText(text != null && text.indexOf('<') >= 0 ? Html.fromHtml(text).toString() : text, responseMode, queue == 1, locale);
		return first;
	}

	public int speakWithDisplay(String text, int responseMode, int queue, int style, String prefix, VoiceMode mode, String listName, Locale locale, Object unused) { return addCardEntry(text, responseMode, queue, style, prefix, mode, listName, locale, unused); }
	public void openMessageEditor(boolean open, VoiceMode mode, String text) { showEditDialog(open, mode, text); }
	public void showMessageEditor(boolean open, VoiceMode mode, String text) { showEditDialog(open, mode, text); }
	public void showPostEditor(boolean open, VoiceMode mode, String text) { showEditDialog(open, mode, text); }
	public void showTextEditor(boolean open, VoiceMode mode, String text) { showEditDialog(open, mode, text); }

	/** Shows the home screen. */
	public void goHome()
	{
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent(home);
	}

	public int showList(ArrayList names, ArrayList values, int style, VoiceMode mode, String listName, int start, String header) { return showContextSelector(names, values, style, mode, listName, start, header); }
	public void showMessage(String text, int responseMode, int queue, int rowType, String prefix, Object unused1, Object unused2, Locale locale, Object unused3) { speakMessage(text, responseMode, queue, rowType, prefix, unused1, unused2, locale, unused3); }

	/** A calendar reminder came due (a REMINDER job started the screen): it is looked up and rung. */
	public void ringReminder(final String eventId)
	{
		if (eventId == null || calendarHelper == null) return;
		new Thread(new Runnable() {
			public void run() {
				try {
					ArrayList events = calendarHelper.getEvents(null, eventId, 1);
					if (events == null || events.isEmpty()) return;
					final CalendarEvent event = (CalendarEvent) events.get(0);
					// An action (a voice command set for later) runs its command instead of ringing
					if ("Action".equals(event.title) && event.description != null) {
						commandFromReminder = true;
						suppressConfirmation = true;
						ArrayList commands = new ArrayList();
						commands.add(event.description);
						executeCommands(commands, 0);
						return;
					}
					// AlarmPlayer's handler needs the main thread's looper.
					runOnUiThread(new Runnable() {
						public void run() {
							currentReminder = event;
							if (event.id != null) pendingReminders.put(event.id, event);
							alarmAlert = new AlarmPlayer(ActivityMain.this, event);
							alarmRinging = true;
							alarmAlert.play(ActivityMain.this, 0);
							wakeScreen();
						}
					});
				} catch (Exception e) {
					logException(e);
				}
			}
		}).start();
	}

	private View carPage;

	/**
	 * Shows a page of the screen: "Conversation" (or null) is the conversation list; any other
	 * title shows the car page (LayoutIds.carMode, added to the content view the first time, so
	 * CarMode finds its views through findViewById).
	 */
	public void showPage(final String title, boolean animate)
	{
		currentScreen = title == null ? "Conversation" : title;
		runOnUiThread(new Runnable() {
			public void run() {
				boolean conversation = title == null || title.equalsIgnoreCase("Conversation");
				if (!conversation && carPage == null) {
					ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
					carPage = inflater.inflate(LayoutIds.carMode, content, false);
					content.addView(carPage);
					// Each page's buttons (a row tagged with its title) go to the car mode with the title as category
					for (final String category : CarModePagerAdapter.pageTitles) {
						ViewGroup buttons = (ViewGroup) carPage.findViewWithTag(category);
						for (int i = 0; buttons != null && i < buttons.getChildCount(); i++) {
							// styled as CarMode.refreshView does (here on the UI thread): icons, the Custom/Fav names the user bound
							if (speedView instanceof CarMode) ((CarMode) speedView).styleButton(buttons.getChildAt(i), 1, null);
							buttons.getChildAt(i).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (speedView instanceof CarMode) ((CarMode) speedView).handleCategoryClick(category, v);
								}
							});
						}
					}
					// The Music page's seek bar: a drag seeks the track (SeekBarListener); it follows the track while shown
					final SeekBar seekBar = (SeekBar) carPage.findViewById(ViewIds.musicSeekBar);
					seekBar.setOnSeekBarChangeListener(new SeekBarListener(ActivityMain.this));
					progressRunnable = new Runnable() {
						public void run() {
							handler.removeCallbacks(this);
							long duration = musicPlayer.getDuration();
							if (duration > 0) seekBar.setProgress((int) (musicPlayer.getPosition() * 100 / duration));
							if (seekBar.isShown()) handler.postDelayed(this, 1000);
						}
					};
				}
				if (carPage != null) carPage.findViewById(ViewIds.musicSeekBar).setVisibility("Music".equals(title) ? View.VISIBLE : View.GONE);
				if ("Music".equals(title)) updateProgress();
				if (carPage != null) carPage.setVisibility(conversation ? View.GONE : View.VISIBLE);
				for (int i = 0; carPage != null && i < CarModePagerAdapter.pageTitles.length; i++) {
					View buttons = carPage.findViewWithTag(CarModePagerAdapter.pageTitles[i]);
					if (buttons != null) buttons.setVisibility(CarModePagerAdapter.pageTitles[i].equals(title) ? View.VISIBLE : View.GONE);
				}
				if (listView != null) listView.setVisibility(conversation ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
}
