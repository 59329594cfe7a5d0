/*
 * Runs speech recognition for the voice modes. The constructor registers this instance as
 * BackgroundService.recognizer and starts a thread that runs init. init creates the shared static
 * RecognitionManager, waits for the service, builds the databases and helpers, and then loadModes
 * registers every mode and finally sets ready. The recognize methods ask the engine for parses and
 * turn them into Intent extras with index suffixes 0, 1, and so on. Each parse is also cached by
 * simple rule name in parsesByRule, so later getParseValue and getParseArray calls can resolve it.
 * Several lookups poll with sleeps until a mode shows up in modesByName, because callers can
 * arrive before loading has finished.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class RecognizerManager extends VoiceHost {
	/**
	 * Shared by every instance. init builds it only while it is null, so a second manager reuses
	 * the first engine.
	 */
	static RecognitionManager recognition;
	/**
	 * Static, so setSecondPassEnabled on any instance changes it for all of them.
	 */
	public static boolean secondPassEnabled = false;
	/**
	 * When true, the recognize methods neither clear nor fill parsesByRule. getParseValue and
	 * getParseArray then keep seeing the parses from the last run that had caching on.
	 */
	private static boolean skipParseCache = false;
	/**
	 * Divisor for load progress. loadModes makes exactly 50 registerMode calls, so the 25th
	 * registration reports 50 and the last reports 100.
	 */
	private static int totalModes = 50;
	public VoiceMode weatherMode;
	public VoiceMode alarmMode;
	public VoiceMode carMode;
	public VoiceMode spareMode;
	public VoiceMode insteonMode;
	public VoiceMode appsMode;
	public VoiceMode emailReadMode;
	public VoiceMode profileMode;
	public VoiceMode plusFriendsMode;
	public VoiceMode plusFeedMode;
	public VoiceMode friendsMode;
	public VoiceMode taskerMode;
	public VoiceMode twitterFriendsMode;
	public VoiceMode twitterFeedMode;
	public VoiceMode nfcTagMode;
	public VoiceMode xmppAccountMode;
	public VoiceMode xmppMode;
	public VoiceMode delayedActions;
	public VoiceMode facebookMode;
	public VoiceMode facebookFeedMode;
	public VoiceMode shortcutsMode;
	public ContactDataSource contactDataSource;
	public AppDatabase appDatabase;
	public EntryDatabase entryDatabase;
	public EntryListDatabase entryListDatabase;
	public FacebookGroupQuery facebookGroups;
	public FacebookPageQuery facebookPages;
	public TwitterFriendsHelper twitterFriendsHelper;
	public MusicController musicController;
	public HistoryHeaderDb historyHeaderDb;
	public HistoryDetailDb historyDetailDb;
	public LocationDatabase locationDatabase;
	public PlaceDatabase placeDatabase;
	public TaskerDatabase taskerDatabase;
	public PlusContactsAccess plusContactsAccess;
	public BulletProofDatabase bulletProofDb;
	public VoiceMode welcomeMode;
	public VoiceMode petNamesMode;
	public VoiceMode helpTipsMode;
	public VoiceMode globalState;
	public VoiceMode mapsMode;
	public VoiceMode voiceListsMode;
	public VoiceMode memoMode;
	public VoiceMode calendarMode;
	public VoiceMode replaceWordMode;
	public VoiceMode meetMode;
	public VoiceMode tutorialMode;
	public VoiceMode playlistVoiceMode;
	public VoiceMode kayakMode;
	public VoiceMode bookmarkMode;
	public VoiceMode conversationMode;
	public VoiceMode profileMenu;
	public VoiceMode locationMode;
	/**
	 * Cleared at the start of loadModes and set only after every mode is registered and linked.
	 * loadGrammar, loadGrammarWithKeywords, enableGrammar and checkRuleParse all branch on it.
	 */
	public boolean ready = false;
	public boolean remoteEnabled = false;
	public boolean testOnly = false;
	/**
	 * Counts registerMode calls since the last loadModes reset, for the progress percentage.
	 */
	private int modesLoaded = 0;
	/**
	 * Maps a simple rule name to the RuleParse from the latest cached recognition. Two parses with
	 * the same rule name overwrite each other, so the later one wins.
	 */
	private Hashtable parsesByRule;
	/**
	 * Modes in registration order. modeByIdentifier returns the first match in this order.
	 */
	public ArrayList modes;
	/**
	 * Keyed by modeName. A second mode with the same name replaces the first here, but both stay
	 * in modes.
	 */
	public Hashtable modesByName;
	// The same helpers and modes under the names the feed checkers and the job engine use
	public FacebookGroupQuery groupQuery;
	public FacebookPageQuery pageQuery;
	public ProfileRepository profiles;
	public EntryDatabase listDatabase;
	public VoiceMode responses;
	public VoiceMode messageSummaryMode;
	public VoiceMode plusFeedHandler;
	public VoiceMode facebookMode2;

	/**
	 * BackgroundService.recognizer is set before the init thread starts, so code that reads
	 * BackgroundService.recognizer.ready sees this instance. The collections are created first so
	 * that init and loadModes can fill them. The constructor returns at once while init runs in
	 * the background.
	 */
	public RecognizerManager(BackgroundService service) {
		super(service);
		this.service = service;
		BackgroundService.recognizer = this;
		parsesByRule = new Hashtable();
		modes = new ArrayList();
		modesByName = new Hashtable();
		startInitThread();
	}

	/**
	 * Linear scan that returns the first mode with that identifier. It returns null when none
	 * matches or the list is null.
	 */
	public VoiceMode modeByIdentifier(
			int modeIdentifier) {
		if (modes != null) {
			for (Object modeObj : modes) {
				VoiceMode mode = (VoiceMode) modeObj;
				if (mode.modeIdentifier == modeIdentifier) {
					return mode;
				}
			}
		}
		return null;
	}

	/**
	 * Looks the mode up once without waiting, so it returns null for a mode that is not registered
	 * yet.
	 */
	public String getExpectedGrammarName(String modeName) {
		VoiceMode mode = (VoiceMode) modesByName.get(modeName);
		if (mode == null) {
			return null;
		} else {
			return mode.expectedGrammarName;
		}
	}

	/**
	 * Each call starts a new thread. init reuses helpers that already exist and loads modes only
	 * while none are registered.
	 */
	public void startInitThread() {
		Thread thread = new Thread(new InitRunnable(this));
		thread.start();
	}

	/**
	 * The engine registers the mode first. If that throws, the mode is neither listed nor counted.
	 * Progress is truncated to a whole percent: 1 of 50 gives 2, and 3 of 50 gives 6.
	 */
	public void registerMode(VoiceMode mode) {
		recognition.registerMode(mode);
		modes.add(mode);
		modesByName.put(mode.modeName, mode);
		modesLoaded++;
		int progress = (int) ((modesLoaded * 100.0f / totalModes));
		service.setLoadProgress(progress);
	}

	/**
	 * Writes the message, then the localized message (both even when they are equal), then one
	 * line per stack frame. All of it goes through logMessage.
	 */
	public void logException(Exception ex) {
		if (ex.getMessage() != null) {
			logMessage(ex.getMessage());
		}
		if (ex.getLocalizedMessage() != null) {
			logMessage(ex.getLocalizedMessage());
		}

		StringBuffer errorDetails = null;
		if (ex.getStackTrace() != null) {
			errorDetails = new StringBuffer();
			for (StackTraceElement el : ex.getStackTrace()) {
				errorDetails.append(el.toString());
				errorDetails.append("\n");
			}

			logMessage(errorDetails.toString());
		} else {
			logMessage("Stack trace was null");
		}
	}

	/**
	 * Silently ignored until loadModes has set ready.
	 */
	public void loadGrammar(String modePackage, String grammarPackage, int fileResource,
			String[] resourceContents) {
		if (ready) {
			recognition.loadGrammar(modePackage, grammarPackage, fileResource, resourceContents);
		}
	}


	/**
	 * Like loadGrammar, it is ignored until ready is set.
	 */
	public void loadGrammarWithKeywords(String modePackage, String grammarPackage,
	                                    String dictionary, int mainResource, String[] keywords) {
		if (ready) {
			recognition.loadGrammarWithKeywords(modePackage, grammarPackage, dictionary, mainResource, keywords);
		}
	}
	
	public void setRemoteEnabled(boolean remoteEnabled) {
		this.remoteEnabled = remoteEnabled;
	}

	/**
	 * Returns the enabled state of the first grammar in the mode with a matching name. It returns
	 * false when the mode is unknown or has no grammar of that name.
	 */
	public boolean isGrammarEnabled(String ruleName, String grammarName) {
		VoiceMode mode = (VoiceMode) modesByName.get(ruleName);
		if (mode != null) {
			for (Object gObj : mode.ruleGrammars) {
				RuleGrammar grammar = (RuleGrammar) gObj;
				if (grammar.getName().equals(grammarName)) {
					return grammar.isEnabled();
				}
			}
		}
		return false;
	}
	/**
	 * Returns true only when the mode and a grammar of that name are found and set. An unknown
	 * mode after loading, a timeout, or an exception all give false, and the exception is passed
	 * to the service's logger.
	 */
	public boolean enableGrammar(String modePackage, String grammarName, boolean state) {
		try {
			VoiceMode mode = (VoiceMode) modesByName.get(modePackage);
			// With retries capped at 20 and a 500 ms sleep each time, a caller waits about 10
			// seconds while loading is still in progress.
			int retries = 0;
			// While modes are still loading, give up after 20 waits; once loaded, look once more and stop
			while (mode == null) {
				if (!BackgroundService.recognizer.ready) {
					if (retries >= 20) {
						break;
					}
					retries++;
				} else {
					mode = (VoiceMode) modesByName.get(modePackage);
					break;
				}
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}
				mode = (VoiceMode) modesByName.get(modePackage);
			}
			// A missing mode is logged only once loading is done. A timeout during loading returns
			// false without a message.
			if (mode == null && BackgroundService.recognizer.ready) {
				logMessage("Failed to find mode in enableGrammar:" + modePackage + ":" + Integer.toString(modesByName.size()));
				return false;
			}
			if (mode != null) {
				for (Object gObj : mode.ruleGrammars) {
					RuleGrammar grammar = (RuleGrammar) gObj;
					if (grammar.getName().equals(grammarName)) {
						grammar.setEnabled(state);
						return true;
					}
				}
			}
		} catch (Exception ex) {
			service.logException(ex);
		}
		return false;
	}

	/**
	 * Each element the engine returns is an Object[] of a RuleParse and its VoiceMode. For two
	 * parses the Intent gets Count "2" plus PackageName0, SimpleGrammarName0, SimpleRuleName0,
	 * tags0, modeName0 and the same keys ending in 1. An engine failure is logged and yields an
	 * Intent with no extras.
	 */
	public Intent recognizeWithGrammar(String timeStamp, String modeOverride,
	                                   boolean fallback) {
		Intent intent = new Intent();
		// This throw sits outside the try, so it reaches the caller instead of being logged.
		if (BackgroundService.debugCrash) {
			Log.e("bullet", "Throw Exception");
			throw new ArrayIndexOutOfBoundsException();
		}

		try {
			if (this.modes.size() != 0 && recognition != null && this.petNamesMode != null) {
			}
			Vector possibleParses = new Vector();

			try {
				possibleParses = recognition.recognize(
						timeStamp, modeOverride, fallback);
			} catch (Exception ex) {
				logMessage(ex.getLocalizedMessage());
				StringBuffer errorDetails = new StringBuffer();
				for (StackTraceElement el : ex
						.getStackTrace()) {
					errorDetails.append(el.toString());
					errorDetails.append("\n");
				}
				logMessage(errorDetails.toString());
			}
			// The cache is cleared before the empty check, so a recognition with no results also
			// drops the earlier parses.
			if (!skipParseCache) {
				parsesByRule.clear();
			}
			if (possibleParses == null || possibleParses.size() <= 0) {
				return intent;

			}
			intent.putExtra("Count", Integer.toString(possibleParses.size()));
			Iterator itr = possibleParses.iterator();
			int parseIndex = 0;
			while (itr.hasNext()) {
				Object[] infoAndParse = (Object[]) itr.next();
				String suffix = Integer.toString(parseIndex++);
				RuleParse parse = (RuleParse) infoAndParse[0];
				if (!skipParseCache) {
					// A later parse with the same simple rule name replaces the earlier one in the
					// cache.
					parsesByRule.put(parse.getRuleName().getSimpleRuleName(), parse);
				}
				intent.putExtra("PackageName" + suffix, parse.getRuleName()
						.getPackageName());
				intent.putExtra("SimpleGrammarName" + suffix, parse.getRuleName()
						.getSimpleGrammarName());
				intent.putExtra("SimpleRuleName" + suffix, parse.getRuleName()
						.getSimpleRuleName());
				intent.putExtra("tags" + suffix, parse.getTags());
				VoiceMode mode = (VoiceMode) infoAndParse[1];
				intent.putExtra("modeName" + suffix, mode.modeName);
			}

		} catch (Exception ex) {
			String message = ex.getLocalizedMessage();
			// If logging fails as well, the message goes straight to the Android log.
			try {
				logMessage(message);
				StringBuffer errorDetails = new StringBuffer();
				for (StackTraceElement el : ex.getStackTrace()) {
					errorDetails.append(el.toString());
					errorDetails.append("\n");
				}
				logMessage(errorDetails.toString());
			} catch (Exception ex2) {
				Log.e("bullet", message);
			}
		}

		return intent;
	}

	/**
	 * Returns null for a mode that is not registered yet, without waiting.
	 */
	public String getExpectedRuleName(String modePackage) {
		VoiceMode mode = (VoiceMode) modesByName.get(modePackage);
		if (mode == null) {
			return null;
		}
		return mode.expectedRuleName;
	}

	/**
	 * Runs on the init thread. It prepares a Looper there before building the engine. An engine
	 * start-up failure is only logged, and init carries on.
	 */
	public void init() {
		if (recognition == null) {
			Looper.prepare();
			recognition = new RecognitionManager(service);
			try {
				recognition.initEngine();
			} catch (Exception ex) {
				logMessage(ex.getLocalizedMessage());
			}
		}
		// Polls once a second with no limit. Nothing below runs until the service reports that its
		// services are ready.
		while (!BackgroundService.servicesReady) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {

			}
		}
		// Every helper is built only while null, so running init again keeps the existing
		// instances.
		if (historyHeaderDb == null) {
			historyHeaderDb = new HistoryHeaderDb(this);
		}
		if (bulletProofDb == null) {
			bulletProofDb = new BulletProofDatabase(service);
		}
		setDatabase(bulletProofDb);
		if (contactManager == null) {
			contactManager = new ContactManager(this);
		}
		if (contactDataSource == null) {
			contactDataSource = new ContactDataSource(this);
		}
		if (appDatabase == null) {
			appDatabase = new AppDatabase(this);
		}
		if (entryDatabase == null) {
			entryDatabase = new EntryDatabase(this);
		}
		if (twitterAccessor == null) {
			twitterAccessor = new TwitterAccessor(this);
		}
		if (twitterFriendsHelper == null) {
			twitterFriendsHelper = new TwitterFriendsHelper(this);
		}
		if (apiClient == null) {
			apiClient = new ApiClient(this);
		}
		// apiClient is published under this name here and again in linkHelpers.
		facebook = apiClient;
		if (friendData == null) {
			friendData = new FriendData(this);
		}
		if (facebookGroups == null) {
			facebookGroups = new FacebookGroupQuery(this);
		}

		if (facebookPages == null) {
			facebookPages = new FacebookPageQuery(this);
		}
		if (locationDatabase == null) {
			locationDatabase = new LocationDatabase(this);
		}
		if (deviceDatabase == null) {
			deviceDatabase = new DeviceDatabase(this);
		}
		if (musicController == null) {
			musicController = new MusicController(this);
		}
		if (taskerDatabase == null) {
			taskerDatabase = new TaskerDatabase(this);
		}
		if (xmppAccountDatabase == null) {
			xmppAccountDatabase = new XmppAccountDatabase(this);
		}
		if (plusContactsAccess == null) {
			plusContactsAccess = new PlusContactsAccess(this);
		}
		// This runs before profileRepository exists, so profiles is copied later, in linkModes.
		linkHelpers();
		if (profileRepository == null) {
			profileRepository = new ProfileRepository(this);
		}
		// Set after the helpers are built but before the modes load. The modes' own readiness is
		// tracked by ready.
		BackgroundService.voiceReady = true;
		// Loads modes only while none are registered, so a second init does not register them
		// twice.
		if (modes.size() == 0) {
			loadModes();
		}
		// the chat accounts log in once the modes are there
		if (service != null) service.refreshAccounts();
	}

	public void setSecondPassEnabled(boolean secondPassEnabled1) {
		secondPassEnabled = secondPassEnabled1;
	}

	/**
	 * Waits for the mode without limit. A null grammarName clears the expectation and resets the
	 * grammars of every mode. Otherwise the name is stored even when no grammar matches, each
	 * matching grammar is enabled, and the last match is kept. It returns false only when an
	 * exception is thrown.
	 */
	public boolean setExpectedGrammar(String modePackage,
	                                  String grammarName) {
		boolean returnValue = false;
		try {
			VoiceMode mode = (VoiceMode) modesByName.get(modePackage);
			// One-second polls with no retry limit, so an unknown mode name blocks the caller
			// forever.
			while (mode == null) {
				try {
					Thread.sleep(1000);
				} catch (Exception ex2) {
				}
				mode = (VoiceMode) modesByName.get(modePackage);
			}
			if (grammarName == null) {
				mode.expectedGrammar = null;
				mode.expectedGrammarName = null;
				resetGrammars();
				returnValue = true;
			} else {
				mode.expectedGrammarName = grammarName;
				Iterator itr = mode.ruleGrammars.iterator();
				while (itr.hasNext()) {
					RuleGrammar grammar = (RuleGrammar) itr.next();
					if (grammar.getName().equals(grammarName)) {
						mode.expectedGrammar = grammar;
						mode.expectedGrammar.setEnabled(true);
					}
				}
				// True even when no grammar matched the name.
				returnValue = true;
			}
		} catch (Exception ex) {
		}
		return returnValue;
	}

	/**
	 * Builds the same Intent layout as recognizeWithGrammar. Here the cache is cleared only when
	 * parses come back, so a fallback with no results keeps the previous parses.
	 */
	public Intent recognizeFallback(
			String timeStamp) {
		Intent intent = new Intent();
		try {
			Vector possibleParses = new Vector();
			try {
				possibleParses = recognition.recognizeFallback(timeStamp);
			} catch (Exception ex) {
				logMessage(ex.getLocalizedMessage());
				StringBuffer errorDetails = new StringBuffer();
				for (StackTraceElement el : ex
						.getStackTrace()) {
					errorDetails.append(el.toString());
					errorDetails.append("\n");
				}
				logMessage(errorDetails.toString());
			}

			if (possibleParses != null && possibleParses.size() > 0) {
				intent.putExtra("Count", Integer.toString(possibleParses.size()));
				if (!skipParseCache) {
					parsesByRule.clear();
				}
				Iterator itr = possibleParses.iterator();
				int parseIndex = 0;
				while (itr.hasNext()) {
					Object[] infoAndParse = (Object[]) itr.next();
					String suffix = Integer.toString(parseIndex++);
					RuleParse parse = (RuleParse) infoAndParse[0];
					if (!skipParseCache) {
						parsesByRule.put(parse.getRuleName().getSimpleRuleName(), parse);
					}
					intent.putExtra("PackageName" + suffix, parse.getRuleName()
							.getPackageName());
					intent.putExtra("SimpleGrammarName" + suffix, parse.getRuleName()
							.getSimpleGrammarName());
					intent.putExtra("SimpleRuleName" + suffix, parse.getRuleName()
							.getSimpleRuleName());
					intent.putExtra("tags" + suffix, parse.getTags());
					VoiceMode mode = (VoiceMode) infoAndParse[1];
					intent.putExtra("modeName" + suffix, mode.modeName);
				}
			}
		} catch (Exception ex) {
			logMessage(ex.getLocalizedMessage());
			StringBuffer errorDetails = new StringBuffer();
			for (StackTraceElement el : ex.getStackTrace()) {
				errorDetails.append(el.toString());
				errorDetails.append("\n");
			}
			logMessage(errorDetails.toString());

		}
		return intent;
	}

	/**
	 * Waits up to 120 one-second polls (about two minutes) for the mode. It then reports only the
	 * engine's first result, with Count "1" and the requested mode name.
	 */
	public Intent recognizeUsingMode(String timeStamp, String modeName,
	                                 boolean secondPass) {
		Intent intent = new Intent();

		try {
			Vector possibleParses = new Vector();
			try {
				// A null name skips recognition and leaves the Intent without extras.
				if (modeName != null) {
					VoiceMode mode = (VoiceMode) modesByName.get(modeName);
					int retries = 0;
					while (mode == null) {
						if (retries < 120) {
							retries++;
							try {
								Thread.sleep(1000);
							} catch (Exception ex) {

							}
							mode = (VoiceMode) modesByName.get(modeName);
						} else {
							break;
						}
					}
					if (mode == null) {
						logMessage("Mode not yet available:" + modeName);
					} else {
						possibleParses = recognition.recognizeInMode(
								timeStamp, mode, secondPass);
					}
				} else {
					logMessage("modeName was null in recognizeUsingMode. This should never happen.");
				}
			} catch (Exception ex) {
				logMessage(ex.getLocalizedMessage());
				StringBuffer errorDetails = new StringBuffer();
				for (StackTraceElement el : ex
						.getStackTrace()) {
					errorDetails.append(el.toString());
					errorDetails.append("\n");
				}
				logMessage(errorDetails.toString());
			}
			if (possibleParses != null && possibleParses.size() > 0) {
				if (!skipParseCache) {
					parsesByRule.clear();
				}

				// Elements from recognizeInMode are cast straight to RuleParse, not unpacked from
				// an Object[] as in the other recognize methods.
				RuleParse parse = (RuleParse) possibleParses.get(0);
				String suffix = Integer.toString(0);
				if (!skipParseCache) {
					parsesByRule.put(parse.getRuleName().getSimpleRuleName(), parse);
				}
				intent.putExtra("Count", "1");
				intent.putExtra("PackageName" + suffix, parse.getRuleName()
						.getPackageName());
				intent.putExtra("SimpleGrammarName" + suffix, parse.getRuleName()
						.getSimpleGrammarName());
				intent.putExtra("SimpleRuleName" + suffix, parse.getRuleName()
						.getSimpleRuleName());
				intent.putExtra("tags" + suffix, parse.getTags());
				intent.putExtra("modeName" + suffix, modeName);
			}

		} catch (Exception ex) {
			logMessage(ex.getLocalizedMessage());
			StringBuffer errorDetails = new StringBuffer();
			for (StackTraceElement el : ex
					.getStackTrace()) {
				errorDetails.append(el.toString());
				errorDetails.append("\n");
			}
			logMessage(errorDetails.toString());
		}
		return intent;
	}

	/**
	 * The counter and ready are reset first. Registration order fixes the order of modes and of
	 * the progress updates. The FacebookMode2 instance is stored as both facebookMode and
	 * facebookFeedMode.
	 */
	public void loadModes() {
		modesLoaded = 0;
		ready = false;

		petNamesMode = new PetNamesMode(this, recognition);
		registerMode(petNamesMode);
		registerMode(new SetupMode(this, recognition));
		welcomeMode = new WelcomeMode(this, recognition);
		registerMode(welcomeMode);
		carMode = new CarMode(this, recognition);
		registerMode(carMode);
		emailReadMode = new EmailReadMode(this, recognition);
		registerMode(emailReadMode);
		profileMode = new ProfileMode(this, recognition);
		registerMode(profileMode);
		nfcTagMode = new NfcTagMode(this, recognition);
		registerMode(nfcTagMode);
		taskerMode = new TaskerMode(this, recognition);
		registerMode(taskerMode);
		friendsMode = new FriendsMode(this, recognition);
		registerMode(friendsMode);
		plusFriendsMode = new PlusFriendsMode(this, recognition);
		registerMode(plusFriendsMode);
		facebookMode = new FacebookMode2(this, recognition);
		registerMode(facebookMode);

		plusFeedMode = new PlusFeedHandler(this, recognition);
		registerMode(plusFeedMode);
		// FacebookFeedMode is the FacebookMode2 built above ("FacebookFeed"); building it twice would
		// register the same mode twice.
		facebookFeedMode = facebookMode;
		registerMode(new PlusMode(this, recognition));

		registerMode(new FacebookMode(this, recognition));


		twitterFriendsMode = new TwitterFriendsMode(this, recognition);
		registerMode(twitterFriendsMode);

		twitterFeedMode = new TwitterFeedMode(this, recognition);
		registerMode(twitterFeedMode);
		registerMode(new TwitterMode(this, recognition));

		appsMode = new AppsMode(this, recognition);
		registerMode(appsMode);
		insteonMode = new InsteonMode(this, recognition);
		registerMode(insteonMode);
		registerMode(new MathMode(this, recognition));
		registerMode(new EmailSetupMode(this, recognition));
		weatherMode = new WeatherModule(this, recognition);
		registerMode(weatherMode);
		alarmMode = new AlarmMode(this, recognition);
		registerMode(alarmMode);
		helpTipsMode = new HelpTipsMode(this, recognition);
		registerMode(helpTipsMode);
		bookmarkMode = new BookmarkMode(this, recognition);
		registerMode(bookmarkMode);
		shortcutsMode = new ShortcutsMode(this, recognition);
		registerMode(shortcutsMode);
		registerMode(playlistVoiceMode = new PlaylistVoiceMode(this, recognition));

		replaceWordMode = new ReplaceWordMode(this, recognition);
		registerMode(replaceWordMode);

		locationMode = new LocationMode(this, recognition);
		registerMode(locationMode);
		meetMode = new MeetMode(this, recognition);
		registerMode(meetMode);
		registerMode(new GroupMode(this, recognition));
		globalState = new SmsMode(this, recognition);
		registerMode(globalState);
		xmppAccountMode = new XmppAccountSetup(this, recognition);
		registerMode(xmppAccountMode);
		xmppMode = new XmppMode(this, recognition);
		registerMode(xmppMode);
		kayakMode = new KayakMode(this, recognition);
		registerMode(kayakMode);
		profileMenu = new ProfileMenu(this, recognition);
		registerMode(profileMenu);
		calendarMode = new CalendarMode(this, recognition);
		registerMode(calendarMode);
		mapsMode = new MapsMode(this, recognition);
		registerMode(mapsMode);
		conversationMode = new ConversationMode(this, recognition);
		registerMode(conversationMode);
		registerMode(new SearchMode(this,
				recognition));
		emailMode = new EmailMode(this, recognition);
		registerMode(emailMode);
		registerMode(new CallMode(this, recognition));
		registerMode(new RecognitionModeCityGrid(this, recognition));
		registerMode(messageSummaryMode = new MessageSummaryMode(this, recognition));
		memoMode = new MemoMode(this, recognition);
		registerMode(memoMode);
		registerMode(new VoiceDiaryMode(this, recognition));
		registerMode(new ExpenseMode(this, recognition));

		voiceListsMode = new VoiceListsMode(this, recognition);
		registerMode(voiceListsMode);

		tutorialMode = new TutorialMode(this, recognition);
		registerMode(tutorialMode);
		delayedActions = new DelayedActionsMode(this, recognition);
		registerMode(delayedActions);
		// This must follow the registrations, because it copies globalState, emailMode and other
		// mode fields.
		linkModes();
		service.setLoadProgress(100);
		// Set last, so a waiter that sees ready also sees every mode registered and linked.
		ready = true;
	}

	/**
	 * In test-only mode commands are parsed but the modes are asked not to act on them.
	 */
	public void setTestOnly(boolean testOnly) {
		this.testOnly = testOnly;
	}

	/**
	 * Static, so the setting applies to every instance.
	 */
	public void setSkipParseCache(boolean skipParseCache2) {
		skipParseCache = skipParseCache2;
	}

	/**
	 * Blocks in one-second polls with no limit until the mode is registered, then always returns
	 * true.
	 */
	public boolean setExpectedRuleName(String modePackage,
	                                   String ruleName) {

		VoiceMode mode = (VoiceMode) modesByName.get(modePackage);
		while (mode == null) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex2) {

			}
			mode = (VoiceMode) modesByName.get(modePackage);
		}
		mode.expectedRuleName = ruleName;
		return true;
	}

	/**
	 * A null message is logged as "null". The service log gets a "REC>" prefix, and the Android
	 * log gets the bare text under the tag "bullet".
	 */
	public void logMessage(String message) {
		if (message == null) {
			message = "null";
		}
		service.logMessage("REC>" + message);
		Log.e("bullet", message);
	}

	public boolean isReady() {
		return false;
	}

	public boolean checkRuleParse(String modeName, String ruleName) {
		VoiceMode mode = (VoiceMode) modesByName.get(modeName);
		// While loading is still in progress a missing mode is not logged, and false is returned.
		if (mode == null && BackgroundService.recognizer.ready) {
			logMessage("Failed to find mode in checkRuleParse:" + modeName + ":" + ruleName);
			return false;
		}
		if (mode == null) {
			return false;
		}
		// Once the mode is found, the mode itself decides.
		return mode.checkRuleParseRemote(ruleName);
	}

	public Intent getParseValue(String modeName, String ruleName) {
		// The cache is keyed by rule name only, so this is the parse from the latest cached
		// recognition in any mode. When no rule matches, null is passed to resolveValue.
		RuleParse parse = (RuleParse) parsesByRule.get(ruleName);
		// Sent as written: the activity's getParseValue lower-cases it, resolveValue does not.
		String parseValue = (String) recognition.resolveValue(
				modeName, parse);
		Intent intent = new Intent();
		intent.putExtra("getParseString", parseValue);
		return intent;
	}

	/**
	 * An exception from one mode is ignored so that the remaining modes are still reset.
	 */
	public void resetGrammars() {
		if (modes != null) {
			for (Object modeObj : modes) {
				VoiceMode mode = (VoiceMode) modeObj;
				try {
					mode.resetGrammarsRemote();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Copies the engine's values, in order, into a String array under the key "getParseArray". The
	 * cached parse is looked up by rule name only, as in getParseValue.
	 */
	public Intent getParseArray(String modeName, String ruleName) {
		RuleParse parse = (RuleParse) parsesByRule.get(ruleName);
		ArrayList parseValues = recognition.getParseArray(
				modeName, parse);
		int cnt = parseValues.size();
		String[] parseArray = new String[cnt];
		Iterator itr = parseValues.iterator();
		int parseIndex = 0;
		while (itr.hasNext()) {
			parseArray[parseIndex++] = (String) itr.next();
		}
		Intent intent = new Intent();
		intent.putExtra("getParseArray", parseArray);
		return intent;
	}

	public void clearSecondPass() {
		recognition.clearSecondPass();
	}

	public void resetSecondPassModes() {
		recognition.resetSecondPassModes();
	}

	public AssetManager getAssetManager() {
		return service.getAssets();
	}

	/**
	 * Publishes the helpers built by init under the other names callers read them by.
	 */
	private void linkHelpers() {
		// Chained assignments go right to left, so each name on a line refers to the same object.
		groupData = groupQuery = facebookGroups;
		pageData = pageQuery = facebookPages;
		facebook = apiClient;
		plusContacts = contactsAccess = plusContactsAccess;
		twitterFriends = twitterContacts = twitterFriendsHelper;
		dataSource = contactSource = contactLookup = contactDataSource;
		locationStore = locationDatabase;
		mediaLibrary = musicController;
		taskRunner = taskerDatabase;
		listDatabase = entryDatabase;
	}

	/**
	 * Publishes the loaded modes, and the profile store, under the names the job engine, the feed
	 * checkers and other modes read them by.
	 */
	private void linkModes() {
		profiles = profileRepository;
		// Both names point at the SmsMode instance that loadModes stored in globalState.
		smsMode = audioController = globalState;
		plusFeedHandler = plusFeedMode;
		facebookMode2 = facebookMode;
		responses = welcomeMode;
		// Also gives the service a direct reference to the email mode.
		service.emailMode = emailMode;
	}

	/**
	 * Does nothing until loadModes has set globalState.
	 */
	public void refreshGlobalState() {
		if (globalState != null) {
			((GlobalState) globalState).refresh();
		}
	}
}
