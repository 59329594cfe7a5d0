package com.mellano.voicerec;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * The service-side parent of the voice modes: what a mode built by the recognizer manager reaches
 * through its "service" field. The running BackgroundService is reached here under the names the
 * modes use for it (service, host, activity, owner, ...), the settings store under its names
 * (database, db, settings, prefs, ...) and the shared data helpers the manager builds.
 * RecognizerManager is the one implementation; it fills these fields when it starts.
 */
public abstract class VoiceHost {
	// The running background service, under each name the modes use for it
	public BackgroundService service;
	public BackgroundService host;
	public BackgroundService activity;
	public BackgroundService backgroundService;
	public BackgroundService owner;
	public BackgroundService serviceContext;
	public BackgroundService speechService;
	public BackgroundService engine;
	public BackgroundService recognizer;
	public BackgroundService responder;
	public Context context;

	// The settings store, under each name the modes use for it
	public BulletProofDatabase database;
	public BulletProofDatabase db;
	public BulletProofDatabase settings;
	public BulletProofDatabase prefs;
	public BulletProofDatabase ruleParser;
	public BulletProofDatabase settingsDb;

	// Shared data helpers built by the manager
	public ApiClient apiClient;
	public ApiClient facebook;
	public FriendData friendData;
	public FacebookGroupQuery groupData;
	public FacebookPageQuery pageData;
	public PlusContactsAccess plusContacts;
	public PlusContactsAccess contactsAccess;
	public TwitterAccessor twitterAccessor;
	public TwitterFriendsHelper twitterFriends;
	public TwitterFriendsHelper twitterContacts;
	public ContactManager contactManager;
	public ContactDataSource dataSource;
	public ContactDataSource contactSource;
	public ContactDataSource contactLookup;
	public LocationDatabase locationStore;
	public DeviceDatabase deviceDatabase;
	public XmppAccountDatabase xmppAccountDatabase;
	public ProfileRepository profileRepository;
	public MusicController mediaLibrary;
	public TaskerDatabase taskRunner;

	// Modes other modes hand work to
	public VoiceMode emailMode;
	public VoiceMode smsMode;
	public VoiceMode audioController;

	protected VoiceHost(BackgroundService service) {
		setService(service);
	}

	/**
	 * Records the running service under all of its names.
	 */
	public void setService(BackgroundService service) {
		this.service = service;
		this.host = service;
		this.activity = service;
		this.backgroundService = service;
		this.owner = service;
		this.serviceContext = service;
		this.speechService = service;
		this.engine = service;
		this.recognizer = service;
		this.responder = service;
		this.context = service;
	}

	/**
	 * Records the settings store under all of its names.
	 */
	public void setDatabase(BulletProofDatabase database) {
		this.database = database;
		this.db = database;
		this.settings = database;
		this.prefs = database;
		this.ruleParser = database;
		this.settingsDb = database;
	}

	public abstract AssetManager getAssetManager();

	public abstract void logMessage(String message);

	public abstract void logException(Exception ex);

	public void log(String message) {
		logMessage(message);
	}

	public void logDebug(String message) {
		if (database == null || database.loadDebugFlag()) {
			logMessage(message);
		}
	}

	public void printMessage(String message) {
		logMessage(message);
	}

	public void sendLog(String message) {
		logMessage(message);
	}

	public void logError(String message) {
		logMessage("ERROR>" + message);
	}

	public void logError(Exception ex) {
		logException(ex);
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

	/**
	 * Sends a line of text to the service's message log and to a bound activity.
	 */
	public void sendMessage(String message) {
		if (service != null) {
			service.showMessage(message);
		} else {
			logMessage(message);
		}
	}
}
