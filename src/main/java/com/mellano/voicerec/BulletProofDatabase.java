/*
 * Stores the assistant's settings as string key/value rows in one SQLite table, CurrentState,
 * where ParamType holds the key and ParamChar the value, and keeps an in-memory cache of values
 * read or written. saveState, readState and removeState do the real work; many other methods are
 * typed wrappers, getters that write their default on the first read, or aliases. Profile-specific
 * values use keys prefixed with the current profile id and a colon, and reads try that prefixed
 * key before the plain one. The cache and currentProfileId are static, so all instances share
 * them, and every constructor replaces the cache. Each constructor calls getLastWelcomeDate first,
 * which creates the table when its query fails, and then loads names and the current profile.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Database handles are obtained by passing this helper to DatabaseOpener, opened per call and
 * closed again afterwards rather than held open.
 */
public class BulletProofDatabase extends SQLiteOpenHelper 
{
    static 			final String 	DATABASE_NAME    	= "BulletProof.db";
    public static 	final int    	DATABASE_VERSION 	= 1;
    /**
     * Shared by every instance and by static callers such as pickRandomPetName; loadFirstName and
     * setFirstName overwrite it, and it becomes "friend" when no FirstName row exists.
     */
    public static String      		firstName   		= "friend";
    /** The user's first name as last loaded or set; null or "friend" until setup has a name. */
    public static String      		userName;
    public 			String      lastName    		= "";
    public static final Date        cutoffDate  		= new Date(2011, 4, 11);
    /**
     * Holds the last welcome time after getLastWelcomeDate's time-zone conversion; null means not
     * loaded yet, and getLastWelcomeDate only queries while it is null.
     */
    Date 		lastWelcomeDate;
    public static final Random    	random      		= new Random();
    /**
     * Null stands for the base profile, whose keys carry no prefix; any other id makes profile
     * reads and writes use keys of the form id + ":" + key. Static, so a switch made through one
     * instance applies to all.
     */
    public static      		String      currentProfileId;
    /**
     * The name pickRandomPetName returned most recently, either a trimmed pet name or the
     * unformatted first name.
     */
    public static      		String      lastSpokenName      = "";
    /**
     * Maps full keys, plain or profile-prefixed, to their string values; static and replaced by
     * every constructor, so building a new instance discards what any earlier one cached.
     */
    private     static  Hashtable 	cache;
    public     			String    	cachedText          = null;
    public      		boolean     optionFlag          = false;
	Context context;
    ActivityMain activity;
    BackgroundService service;
    /**
     * Makes checkVersionChanged do its work once per instance; the first call clears it.
     */
    public boolean versionCheckPending = true;
    /**
     * Set true by checkVersionChanged when no LastKnownVersion was stored yet, which makes that
     * call return false.
     */
    public boolean versionChanged = false;

	// Database CurrentState columns
    static final String TABLE_NAME		  		= "CurrentState";        
    static final String COLUMN_ID 		  		= "_id";
    /**
     * Holds the setting's key; saveState, readState and removeState all match rows on this column
     * alone.
     */
    static final String COLUMN_PARAM_TYPE 		= "ParamType";
    /**
     * Written as an empty string by the inserts in this class.
     */
    static final String COLUMN_PARAM_KEY  		= "ParamKey";
    /**
     * Holds the value as text; numbers and On/Off flags are stored here as strings too.
     */
    static final String COLUMN_PARAM_CHAR 		= "ParamChar";
    static final String COLUMN_PARAM_INT  		= "ParamInt";
    /**
     * Filled for the LastWelcome row with SQLite's datetime('now') text by refreshLastWelcome.
     */
    static final String COLUMN_PARAM_DATE 		= "ParamDate";
    
    /**
     * Minimal setup: no defaults are written and activity and service stay null, so messages,
     * exception reports and profile callbacks reach nobody. getLastWelcomeDate runs first because
     * it creates the table when its query fails, before the loads below read from it.
     */
    public BulletProofDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
		cache = new Hashtable();
		getLastWelcomeDate();
		loadFirstName();
        loadCurrentProfile();
    }

    /**
     * Create a helper object to create, open, and/or manage a database.
     * @param context The main activity.
     */
    public BulletProofDatabase(ActivityMain context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.activity 	= context;
    	this.context 	= context;
        cache 			= new Hashtable();

		// Only this constructor also loads the last name and debug flag and writes first-run
		// defaults.
		getLastWelcomeDate();
		loadFirstName();
		loadLastName();
		loadDebugFlag();
		
		// Set default active state of alarm participation
		if (getState("SpeakCalendarAlarms") == null) {
			saveState("SpeakCalendarAlarms", "Off");
		}
		// A separate first-use key is used when ActivityMain.isAvex is set; either key is written
		// once, as milliseconds since the epoch, and never overwritten here.
		String installDate = "FirstUseDate";
		if (ActivityMain.isAvex) {
			installDate = "FirstUseDateAVX";
		}		
		if (getState(installDate) == null) {
			saveState(installDate, Long.toString(System.currentTimeMillis()));
		}
        loadCurrentProfile();
    }
    
    /**
     * Create a helper object to create, open, and/or manage a database.
     * @param context The background service.
     */
    public BulletProofDatabase(BackgroundService context) {
        // Like the Context constructor but records the service, so profile changes, messages and
        // exception reports reach it.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.service = context;
    	this.context = context;
		cache = new Hashtable();
		getLastWelcomeDate();
		loadFirstName();
		loadCurrentProfile();
    }

    /**
     * Static so it works without an instance: it borrows the activity's database, or the service's
     * when a service instance exists, which wins because it is checked second. With no database or
     * no stored pet names the first name is returned formatted, and lastSpokenName gets the raw
     * first name.
     */
    public static String pickRandomPetName() {
		BulletProofDatabase db = null;
		if (ActivityMain.instance != null) {
			db = ActivityMain.instance.db;
		}
		if (BackgroundService.instance != null) {
			db = BackgroundService.db;
		}
		if (db == null) {
			lastSpokenName = firstName;
            return TextUtils2.formatName(firstName, true);
		}
		ArrayList petNames = db.getPetNames();
		if (petNames.size() == 0) {
			lastSpokenName = firstName;
            return TextUtils2.formatName(firstName, true);
		}
    	// Build randomized pet name array with frequency commensurate with emphasis rating
    	ArrayList randomPetNames = new ArrayList();
    	// Weights by copies: "(low)" adds one, "(medium)" three, and "(high)" or no marker nine,
    	// with the marker text removed. Example: low "Bear" and high "Sunny" give a list of 10
    	// entries.
    	for (int i = 0; i < petNames.size(); i++) {
    		String petName = (String) petNames.get(i);
    		if (petName.contains("(low)")) {
    			randomPetNames.add(petName.replace("(low)", ""));
    		} else if (petName.contains("(medium)")) {
    			String replaced = petName.replace("(medium)", "");
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
    		} else {
    			String replaced = petName.replace("(high)", "");
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
        		randomPetNames.add(replaced);
    		}
    	}
    	// The draw ranges over size * 18, twice the longest possible list, so indexes past the
    	// list fall back to the first name. For the example above, nextInt(36) gives "Bear" for 0,
    	// "Sunny" for 1 to 9 and the first name for 10 to 35.
    	int index = random.nextInt(petNames.size() * 18);
    	if (index >= randomPetNames.size()) {
    		lastSpokenName = firstName;
            return TextUtils2.formatName(firstName, true);
    	}
    	// Pet names come back trimmed but not formatted, unlike the first-name fallbacks.
    	lastSpokenName = ((String) randomPetNames.get(index)).trim();
        return lastSpokenName;
    }
    
    /**
     * This getter and the selection-id getters below turn a missing value into an empty string
     * instead of null.
     */
    public String getCustomAppGrammar() {
    	String grammar = "";
    	grammar = getState("CustomAppGrammar");
    	if (grammar == null) {  
    		grammar = "";
    	}
    	return grammar;
    }
        
    public String getBookmarkGrammar() {
    	String grammar = "";
    	grammar = getState("BookmarkGrammar");
    	if (grammar == null) {  
    		grammar = "";
    	}
    	return grammar;
    }
    
    
    public String getSelectedContactId() {
    	String id = "";
    	id = getState("SelectedContactID");
    	if (id == null) {  
    		id = "";
    	}
    	return id;
    }
    
    public String getSelectedRawContactId() {
    	String id = "";
    	id = getState("SelectedRawContactID");
    	if (id == null) {  
    		id = "";
    	}
    	return id;
    }
    
    public String getSelectedFriendId() {
    	String id = "";
    	id = getState("SelectedFriendID");
    	if (id == null) {  
    		id = "";
    	}
    	return id;
    }
    
    public String getSelectedPlusFriendId() {
    	String id = "";
    	id = getState("SelectedPlusFriendID");
    	if (id == null) {  
    		id = "";
    	}
    	return id;
    }
    
    public String getSelectedTwitterFriendId() {
    	String id = "";
    	id = getState("SelectedTwitterFriendID");
    	if (id == null) {  
    		id = "";
    	}
    	return id;
    }
    
    /**
     * Splits the stored string on "|"; StringTokenizer skips empty tokens, so the trailing
     * separator setPetNames writes adds no entry, and a missing value gives an empty list. Entries
     * keep their (low)/(medium)/(high) markers.
     */
    public ArrayList getPetNames() {
    	ArrayList petNames = new ArrayList();
    	String petNamesString = "";
    	petNamesString = getState("PetNames");
    	if (petNamesString == null) { 
    		petNamesString = "";
    	}
    	StringTokenizer st = new StringTokenizer(petNamesString, "|");
    	String petName;
    	while(st.hasMoreTokens()) {
    		petName = st.nextToken();
    		petNames.add(petName);
    	}
    	return petNames;
    }

    public void placeholder() {}

    /**
     * Values 1 to 10 are stored and returned; anything else is ignored and the stored sensitivity,
     * 5 when unset, is returned instead. Example: 12 leaves the setting as it was.
     */
    public int setShakeSensitivity(int sensitivity) {
    	String sensitivityText = Integer.toString(sensitivity);
    	if (sensitivity >= 1 && sensitivity <= 10) 
    		saveState("ShakeSensitivity", sensitivityText);
    	else
    		sensitivity = getShakeSensitivity();
    	return sensitivity;
    }
    
    /**
     * Writes under the current profile's prefixed key, or the plain key in the base profile;
     * profile "3" and "InboundCalls" write "3:InboundCalls". Returns saveState's result.
     */
    public long setProfileValue(String param, String value) {
    	long id = 0;
    	if (currentProfileId != null) 
    		id = saveState(currentProfileId + ":" + param, value);    		
    	else
    		id = saveState(param, value);
    	return id;
    }
    
    public void refreshProfile() {
        loadCurrentProfile();
    }
    
	/**
	 * The LastWelcome row goes in first, and the other defaults are only written when that insert
	 * succeeds. The same ContentValues is reused, so each later row also carries the empty
	 * ParamDate while ParamChar is replaced each time. FirstName and LastName take whatever
	 * firstName and lastName hold at that moment.
	 */
	public void seedDefaultState(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("ParamType", "LastWelcome");
		values.put("ParamKey",  "");
		values.put("ParamDate", "");
		long id = db.insert(TABLE_NAME, COLUMN_ID, values);
		if (id >= 0) {
			// LastWelcome Reset and dependent Settings placed here
			String dfltMyName = "eeva";
			if (ActivityMain.isAvex)
				dfltMyName = "avex";
			else if (ActivityMain.isEvan)
				dfltMyName = "evan";
			values.put("ParamType", "MyName");
			values.put("ParamKey",  "");
			values.put("ParamChar", dfltMyName);
			db.insert(TABLE_NAME, COLUMN_ID, values);  
			
			values.put("ParamType", "FirstName");
			values.put("ParamKey",  "");
			values.put("ParamChar", firstName);
			db.insert(TABLE_NAME, COLUMN_ID, values);  

			values.put("ParamType", "LastName");
			values.put("ParamKey",  "");
			values.put("ParamChar", lastName);
			db.insert(TABLE_NAME, COLUMN_ID, values);  

			values.put("ParamType", "ShakeActivity");
			values.put("ParamKey",  "");
			values.put("ParamChar", "Off");
			db.insert(TABLE_NAME, COLUMN_ID, values);  

		}
	}

	/**
	 * Save the latitude, longitude, accuracy and fix time in seconds, comma separated with latitude first
	 */
	public void saveLastCarLocation(Location location) {
		// A null location stores an empty string. Example: latitude 40.5, longitude -74.25,
		// accuracy 12.7 and fix time 1000500 ms store "40.5,-74.25,12,1000"; accuracy is truncated
		// and the time cut to whole seconds.
		String locationString = "";
		if (location != null) {
		    locationString = Double.toString(location.getLatitude()) + ",";
		    locationString += Double.toString(location.getLongitude()) + ",";
		    locationString += Integer.toString((int)location.getAccuracy()) + ",";
	    	long timenow = location.getTime() / 1000;
		    locationString += Long.toString(timenow);
		}
		saveState("LastCarLocation", locationString);
	}
	
	/**
	 * Runs both from SQLiteOpenHelper on first open and directly from getLastWelcomeDate when the
	 * table is missing. It creates the table on the database passed in and leaves closing it to the
	 * caller.
	 */
	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		// Any failure, such as CREATE TABLE on a table that already exists, is swallowed, and
		// seeding is then skipped.
		try {
			String CREATE_CURRENT_STATE_TABLE =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ COLUMN_ID+ " INTEGER PRIMARY KEY "
				+ ", " + COLUMN_PARAM_TYPE + " TEXT, " +
				COLUMN_PARAM_KEY + " TEXT, " +
				COLUMN_PARAM_CHAR + " TEXT, " +
				COLUMN_PARAM_INT + " INTEGER, " +
				COLUMN_PARAM_DATE + " TEXT)";
		    db.execSQL(CREATE_CURRENT_STATE_TABLE);
		    seedDefaultState(db);
		} catch (Exception e) {
		}			
	}
	
	/**
	 * No migration steps: with version 1 the only one known, an existing table is kept as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Before reporting, puts "Off" under Debug in the cache if nothing is there, so later cached
	 * reads of Debug see "Off" without querying. The exception then goes to whichever of activity
	 * and service is set.
	 */
	public void logError(Exception e) {
		if (cache.get("Debug") == null)
			cache.put("Debug", "Off");
		if (activity != null)
			activity.reportException(e);
		if (service != null)
			service.reportException(e);
			
	}
	
	public void setProfileInt(String param, int value) {
    	String val = Integer.toString(value);
    	setProfileValue(param, val);
	}
	
	public void setProfileLong(String param, long value) {
    	String val = Long.toString(value);
    	setProfileValue(param, val);
	}
	
	// Stores the pet names, skipping removed entries and the add-new placeholder
	public void setPetNames(ArrayList PetNames) {
		// Each kept name gets a trailing "|": ["Bear(low)", "removed", "Sunny"] stores
		// "Bear(low)|Sunny|", and an empty list stores an empty string.
		StringBuffer sb = new StringBuffer();
		String petName;
		for (int i = 0; i < PetNames.size(); i++) {
			petName = (String) PetNames.get(i);
			if (!petName.equals("removed") && !petName.contains("(removed)") && !petName.equals("Add a new pet name"))
				sb.append(petName + "|");
		}
		saveState("PetNames", sb.toString());
	}
	
	/**
	 * Keeps the global ActivityMain.debugMode in step with the stored flag.
	 */
	public void setDebug(boolean val) {
		setFlag("Debug", val);
		ActivityMain.debugMode = val;
	}
	
	/**
	 * Returns false only when profiles are turned off, otherwise true whether or not anything
	 * changed. A null id means the base profile "1", and "NAME>" ids are looked up by name,
	 * keeping the bare name as the id when no profile matches.
	 */
	public boolean switchProfile(String profileId, boolean defer) {
    	String useProfiles = getState("UseProfiles");
    	if (useProfiles != null && useProfiles.equals("No"))
    		return false;
    	if (profileId == null)
    		profileId = "1";
    	if (profileId.startsWith("NAME>")) {
    		String a[] = null;
    		String profileName = profileId.substring(5);
    		a = findProfileByName(profileName);
    		String referencedProfileId = profileName;
    		if (a != null)
    			referencedProfileId = a[0];
    		profileId = referencedProfileId;
    	}
		String cprofileId = null;
		// The base profile is kept as a null currentProfileId. Switching to the profile that is
		// already current returns early with no write, message or callback.
		if (profileId == null || profileId.equals("") || profileId.equals("1")) {
			if (currentProfileId == null) {
				return true;
			}
		} else {
			cprofileId = profileId;
			if (currentProfileId!=null && profileId.equals(currentProfileId)) {
				return true;			
			}
		}
		// Example: from profile "3", switchProfile("1", false) sets currentProfileId to null,
		// stores "1" under CurrentProfileID, shows the message, calls TextUtils2.refresh and then
		// onProfileChanged on the activity or service.
		currentProfileId = cprofileId;
    	// saveState adds no profile prefix, so this lands under the plain key that
    	// loadCurrentProfile reads.
    	saveState("CurrentProfileID", profileId);
    	notifyMessage("Current Profile is now: " + profileId);
		TextUtils2.refresh();
		if (activity != null)
			activity.onProfileChanged(defer);
		if (service != null)
			service.onProfileChanged(defer);
		return true;
	}
	
	/**
	 * Retrieve profile by id, defaulting to the current profile and then the base profile
	 */
	public String[] findProfileById(String profileId) {
		// Returns null when profiles are off. Callers in this class read element 0 as the profile
		// id and element 1 as its name. With neither activity nor service set, the plain context
		// opens the ProfileDatabase.
		String a[] = null;
	    	String useProfiles = getState("UseProfiles");
	    	if (useProfiles != null && useProfiles.equals("No"))
	    		return a;
	    	if (profileId == null)
	    		profileId = currentProfileId;
	    	if (profileId == null)
	    		profileId = "1";
			ProfileDatabase pDatabase = null;
			if (activity != null)
				pDatabase = new ProfileDatabase(activity);
			if (service != null)
				pDatabase = new ProfileDatabase(BackgroundService.instance);
			if (pDatabase == null)
				pDatabase = new ProfileDatabase(context);
			a = pDatabase.findById(profileId);	
		return a;
	}
	
	// Save a key-value to the CurrentState table
	public synchronized long saveState(String key, String val) {
		// Returns the rows updated (1) when the key existed, the new row id after an insert, -1
		// when the insert fails, and 0 when no open handle was available or an exception ended the
		// write. A null value is stored as an empty string.
		long id = 0;
		if (val == null) 
			val = "";
		SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
		try {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_PARAM_CHAR, val);
			int count = -1;
	    	String[] whereArgs = new String[]{key};
	    	boolean k = true;
			if (db == null)
				return id;    		
	    	if (!db.isOpen())
	    		return id;
			int n=0;
			// Tries the update up to five times; after a failure the handle is closed, the thread
			// sleeps a second and a new handle is opened, so a caller can block for about four
			// seconds. The fifth failure is logged and returns 0.
			while (k && n < 5) {
				n++;
		    	try {
		    		count = db.update(TABLE_NAME, cv, COLUMN_PARAM_TYPE + "=?", whereArgs);
		    		k = false;
		    		break;
		    	} catch (Exception ex1) {
		    		closeDatabase(db);
		    		if (n == 5) {
		    			logError(ex1);
		    			return id;
		    		}
		    		try {
		    			Thread.sleep(1000);
		    		} catch (Exception exz) {
		    			
		    		}
		    		db = DatabaseOpener.getWritableDatabaseRetry(this);
		    	}
			}
			// Not Updated
			if (count < 0 || count != 1) {
				if (count >= 0) {
			    	// Insert new state object
			    	cv.put(COLUMN_PARAM_TYPE, key);
			    	cv.put(COLUMN_PARAM_KEY,  "");
			    	id = db.insert(TABLE_NAME, COLUMN_ID, cv);
					closeDatabase(db);
					if (id >= 0) {
						cache.put(key, val);
					} else {
						id = -1;
					}
				} else {
					id = -1;
					closeDatabase(db);
				}
			} else {
				id = count;
				cache.put(key, val);
				closeDatabase(db);
			} 
		} catch (Exception e) {
			closeDatabase(db);
			logError(e);
			id = 0;
		}
		return id;
	}
	
	/**
	 * Returns null and leaves currentProfileId untouched when profiles are off. Otherwise
	 * CurrentProfileID is read through readState with justDb set, and "1" or a missing value
	 * becomes null for the base profile.
	 */
	public String loadCurrentProfile() {
		String x = getState("UseProfiles");
		if (x != null && x.equals("No"))
			return null;
		x = readState("CurrentProfileID", true);
		if (x != null && !x.equals("1"))
			currentProfileId = x;
		else
			currentProfileId = null;
		return currentProfileId;
	}
	
	/**
	 * Load the key from the cache, or from the database when not cached or when justDb is set.
	 * A profile-specific value takes precedence over the base value.
	 */
	public synchronized String readState(String key, boolean justDb) {
		// Lookup order: cached profile key, cached plain key, then on a miss or with justDb set
		// the profile row and the plain row in the database. Whatever the database yields is
		// cached under the key it was found under.
		String val = null;
		// WakeUpMode and LastValidLicenseCheck are never profile-specific
        if (currentProfileId != null && !key.equals("WakeUpMode") && !key.equals("LastValidLicenseCheck"))
			 val = (String) cache.get(currentProfileId + ":" + key);
		if (val == null)
			 val = (String) cache.get(key);
		// With justDb false any cached value, profile or plain, is returned without a query.
		if (val != null && !justDb)
			return val;
		SQLiteDatabase db = DatabaseOpener.getReadableDatabaseRetry(this);
		// If no handle can be opened, null is returned even when a value was cached.
		if (db == null)
			return null;
		try {
   	    	if (!db.isOpen())
	    		return null;
        	Cursor cursor = null;
        	try {
        		if (currentProfileId != null && !key.equals("WakeUpMode") && !key.equals("LastValidLicenseCheck")) {
        			String profileValue = null;
        			boolean found = false;
        			try {
        				// Profile row first; a missing row or failed query falls through to the
        				// plain key. Example: profile "3" and key "SMSMessages" query
        				// "3:SMSMessages", then "SMSMessages".
        				cursor = db.query(true, "CurrentState", new String[] { "ParamChar" }, 
        					"ParamType = ?", new String[] { currentProfileId + ":" + key }, 
        					null, null, null, null);   	
                		boolean more;
                		more = cursor.moveToFirst();
                		if (!more) { 
                			cursor.close();
                		} else {
                			profileValue = cursor.getString(0);
                			found = true;
                		}
        			} catch (Exception e) {
        			}
        			if (found) {
        				try {
        					cache.put(currentProfileId + ":" + key, profileValue);
        					cursor.close();
        					closeDatabase(db);
        					return profileValue;
        				} catch (Exception e) {
        					val = profileValue;
        				}
        			}
        		}
           		// When the plain key has no row either, null is returned and nothing is cached.
           		cursor = db.query(true, "CurrentState", new String[] { "ParamChar" }, 
               			"ParamType = ?", new String[] { key }, 
               			null, null, null, null);   	
        	} catch (Exception e) {
        		logError(e);
        		closeDatabase(db);
        		return null;
        	}
           	boolean more = cursor.moveToFirst();
           	if (!more) { 
           		cursor.close();
           		closeDatabase(db);
           		return null;
           	}
           	// If several rows share the key, the first row the cursor returns is used.
           	val = cursor.getString(0);
           	cache.put(key, val);
       		cursor.close();
		} catch (Exception esb) {
			if (!key.equals("Debug"))
				logError(esb);
		}
    	closeDatabase(db);
		return val;
	}
	
	/**
	 * Close errors are ignored, and a null handle is tolerated because the resulting
	 * NullPointerException is caught too.
	 */
	public void closeDatabase(SQLiteDatabase db) {
		try {
	    	db.close();
		} catch (Exception ez1) {}
	}
	
	public void setInt(String param, int value) {
    	String val = Integer.toString(value);
    	saveState(param, val);
	}
	
	public void setLong(String param, long value) {
    	String val = Long.toString(value);
    	saveState(param, val);
	}
	
	public void setSwipeLeftDelete(boolean val) {
		setFlag("SwipeLeftDelete", val);
	}
	
	/**
	 * Returns null when profiles are off or name is null. Needs activity or service to be set, as
	 * there is no plain-context fallback here.
	 */
	public String[] findProfileByName(String name) {
		String a[] = null;
    	String useProfiles = getState("UseProfiles");
    	if (useProfiles != null && useProfiles.equals("No"))
    		return a;
		if (name == null)
			return a;
		ProfileDatabase pDatabase = null;
		if (activity != null)
			pDatabase = new ProfileDatabase(activity);
		if (service != null)
			pDatabase = new ProfileDatabase(BackgroundService.instance);
		a = pDatabase.findByName(name);	
		return a;
	}
	  
	
	/**
	 * Returns 0 and stores nothing when there is no activity. Otherwise the contact id is saved
	 * first, an empty raw id is looked up through activity.contactHelper, contactMode is told when
	 * present, and the result of saving the raw id is returned.
	 */
	public long selectContact(String contactId, String rawContactId) {
		if (contactId == null)
			contactId = "";
		if (rawContactId == null)
			rawContactId = "";
		if (activity == null)
			return 0;
		long rc=1;
		saveState("SelectedContactID", contactId);
		if (rawContactId.equals("")) {
			rawContactId = activity.contactHelper.getRawContactId(contactId);
		}
		if (activity.contactMode != null)
			((ContactMode) activity.contactMode).setContact(contactId);
		rc = saveState("SelectedRawContactID", rawContactId);
		return rc;
	}

	/**
	 * Reloads the profile id from the database first; for the base profile the lookup then uses id
	 * "1". Null when profiles are off or no profile matches.
	 */
	public String getCurrentProfileName() {
		String[] ar = findProfileById(loadCurrentProfile());
		if (ar == null)
			return null;
		return ar[1];
	}
	
	/**
	 * Both static name fields change in memory before the save, so they change even if the write
	 * fails.
	 */
	public void setFirstName(String val) {
		firstName = val;
		userName = val;
    	saveState("FirstName", val);
	}
	
	public void setProfileFlag(String param, boolean val) {
		String valc = "Off";
		if (val)
			valc = "On";
		setProfileValue(param, valc);
	}
	
	public void setSwipeRightComplete(boolean val) {
		setFlag("SwipeRightComplete", val);
	}
	
	/**
	 * Needs activity or service to be set.
	 */
	public ArrayList getProfiles() {
		ProfileDatabase pDatabase = null;
		if (activity != null)
			pDatabase = new ProfileDatabase(activity);
		if (service != null)
			pDatabase = new ProfileDatabase(BackgroundService.instance);
		return pDatabase.listProfiles(null,  null);
	}
	
	public void setLastName(String val) {
		lastName = val;
    	saveState("LastName", val);
	}
	
	public void setFlag(String param, boolean val) {
		String valc = "Off";
		if (val)
			valc = "On";
		saveState(param, valc);
	}
	
	/**
	 * Also calls onUpdate with null arguments on EVAWidget.Widget when it is set.
	 */
	public void setShakeActivity(boolean val) {
		setFlag("ShakeActivity", val);		
		if (EVAWidget.Widget != null)
			EVAWidget.Widget.onUpdate(null, null, null);
	}
	
	/**
	 * Returns "plain" when the last welcome was under two hours ago, a part-of-day name when
	 * nothing is recorded, a later day, month or year is reached, or the clock crossed 4, 12 or 17
	 * o'clock since then, and null otherwise. Date fields are compared one at a time, so 31 March
	 * against 1 April passes on the month test.
	 */
	public String getTimeOfDayGreeting() {
		Date today = new Date();
		boolean normalGreeting = false;
		String greeting = null;
		if (lastWelcomeDate == null)
			normalGreeting = true;
		else if (today.getTime() - lastWelcomeDate.getTime() < 2 * 3600 * 1000)
			greeting = "plain";
		else if (lastWelcomeDate.getDate() < today.getDate() || lastWelcomeDate.getMonth() < today.getMonth() || lastWelcomeDate.getYear() < today.getYear())
			normalGreeting = true;
		else if (lastWelcomeDate.getHours() < 4 && today.getHours() >= 4)
			normalGreeting = true;
		else if (lastWelcomeDate.getHours() < 12 && today.getHours() >= 12)
			normalGreeting = true;
		else if (lastWelcomeDate.getHours() < 17 && today.getHours() >= 17)
			normalGreeting = true;              

		// Must follow the comparisons, because it replaces lastWelcomeDate with the new time.
		refreshLastWelcome();
		// Buckets by the current hour: before 4 earlymorning, before 9 breakfast, before 12
		// morning, before 17 afternoon, else evening. Example: last welcome 10:00, now 13:00 the
		// same day: past the two-hour window and across 12, so "afternoon".
		if (normalGreeting) {
			String gr = "evening";
			if (today.getHours() < 4) {
				gr = "earlymorning";
			} else if (today.getHours() < 9) {
				gr = "breakfast";
			} else if (today.getHours() < 12) {
				gr = "morning";
			} else if (today.getHours() < 17) {
				gr = "afternoon";
			} 
			return gr;
		}					
		return greeting;
	}
	
	/**
	 * These five keys always go to the database and skip the cache; every other key is served from
	 * the cache when present.
	 */
	public String getState(String key) {
		if (key.equals("IamMuted") || key.equals("SMSMessages") || key.equals("SpeakCalendarAlarms") ||
			key.equals("ShakeActivity") || key.equals("ShakeSensitivity"))
			return readState(key, true);
		else
			return readState(key, false);
	}
	
	/**
	 * 0 when never recorded; Long.valueOf throws NumberFormatException on non-numeric text.
	 */
	public long getLastLicenseCheck() {
    	long x = 0;
    	String ss = getState("LastValidLicenseCheck");
    	if (ss != null) {
    		x = Long.valueOf(ss);         		
    	}
    	return x;
	}
	
	/**
	 * Deletes the current profile's copy of the key, or the plain key in the base profile; once
	 * the profile copy is gone, reads fall back to the plain value.
	 */
	public long removeProfileValue(String param) {
		long id = 0;
		if (currentProfileId != null) 
			id = removeState(currentProfileId + ":" + param);    		
		else
			id = removeState(param);
		return id;    		
	}

	public void updateLicenseCheck() {
		saveState("LastValidLicenseCheck", Long.toString(System.currentTimeMillis()));
	}
	
	/**
	 * Deletes prefixed copies for profile ids 2 through 29 only, 28 deletes in all; the plain key
	 * and ids from 30 up are left.
	 */
	public void removeFromAllProfiles(String param) {
    	for (int i = 2; i < 30; i++) {
    		String profileParam = Integer.toString(i) + ":" + param;
    		removeState(profileParam);
    	}
	}
	
	// Delete the key from database
	public synchronized long removeState(String key) {
		// Returns the rows deleted, or -1 for a null key. The cache entry is dropped first, so the
		// next read goes to the database.
		long id = -1;
		if (key != null) {
			cache.remove(key);
			String[] whereArgs = new String[]{key};
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			int count = db.delete(TABLE_NAME, COLUMN_PARAM_TYPE + "=?", whereArgs);
			closeDatabase(db);
			id = count;
		}
		return id;
	}
	
	/**
	 * Queries only while the field is null; refreshLastWelcome clears it to force a reload. A
	 * failed query is treated as a missing table: onCreate is run on a writable handle and the
	 * query repeated, which is also done when the row is missing.
	 */
	public synchronized Date getLastWelcomeDate() {
		if (lastWelcomeDate == null) {
			SQLiteDatabase db = DatabaseOpener.getReadableDatabaseRetry(this);  	
			try {
		   	    Cursor cursor = null;
		   	    try {
		        	cursor = db.query(true, "CurrentState", new String[] { "ParamDate" }, 
		        			"ParamType = 'LastWelcome'", null, 
		        			null, null, null, null);   	
		    	} catch (Exception ex1) {
		    		// Table missing: create it and query again
		    		closeDatabase(db);
		    		db = DatabaseOpener.getWritableDatabaseRetry(this);
		    		onCreate(db);
		    		closeDatabase(db);
					db = DatabaseOpener.getReadableDatabaseRetry(this);
                	cursor = db.query(true, "CurrentState", new String[] { "ParamDate" }, 
        			"ParamType = 'LastWelcome'", null, 
        			null, null, null, null);   	  		    		
		    	}		    		
	    	    boolean more;
				more = cursor.moveToFirst();
				if (!more) { 
					cursor.close();
					closeDatabase(db);
					db = DatabaseOpener.getWritableDatabaseRetry(this);
					onCreate(db);
					closeDatabase(db);
					db = DatabaseOpener.getReadableDatabaseRetry(this);
					cursor = db.query(true, "CurrentState", new String[] { "ParamDate" }, 
	        			"ParamType = 'LastWelcome'", null, 
	        			null, null, null, null);   	
	    	    	more = cursor.moveToFirst();
				}
		    	try {
		    		// An empty or unparseable ParamDate leaves lastWelcomeDate null, which
		    		// getTimeOfDayGreeting treats as no earlier welcome.
		    		String lastWelcome = cursor.getString(0);
		    		if (lastWelcome!=null && !lastWelcome.equals("")) {
		    			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    			try {
			    			lastWelcomeDate = dateFormat.parse(lastWelcome);
		    			} catch (ParseException epx) {

		    			}
		    		}
		    	} catch (Exception ez) {}
				cursor.close();
	        	closeDatabase(db);
	        	// The stored text is UTC from datetime('now') but is parsed in the default zone,
	        	// so the zone offset is added back. Example: in UTC-5, "12:00:00" parses as 17:00
	        	// UTC; adding -5 hours gives 12:00 UTC, which is 07:00 local.
	        	if (lastWelcomeDate != null) {
	        		long gmt = lastWelcomeDate.getTime();
	        		TimeZone tz = TimeZone.getDefault();
	        		long offsetFromUTC = tz.getOffset(gmt);
	        		long est =  gmt + offsetFromUTC;
	        		lastWelcomeDate = new Date(est);
	        	}
			} catch (Exception e) {
				closeDatabase(db);
				logError(e);
			}	
		}
		return lastWelcomeDate;
	}
	
	// Retrieve an integer from the column
	public int getInt(String key) {
		// Always reads the database; null or empty gives 0, and non-numeric text throws
		// NumberFormatException.
		String ret = readState(key, true);
		if (ret == null || ret.equals(""))
			return 0;
		int n = Integer.parseInt(ret);
		return n;
	}
	
	/**
	 * Stamps LastWelcome with the current UTC time in SQL, then clears and reloads lastWelcomeDate
	 * so the new value passes through getLastWelcomeDate's conversion. One retry follows after a
	 * one-second sleep; a second failure is dropped.
	 */
	public synchronized void refreshLastWelcome() {
		SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
		try {
			db.execSQL("update CurrentState set ParamDate = datetime('now') where ParamType = 'LastWelcome'");
			closeDatabase(db);
			lastWelcomeDate = null;
			lastWelcomeDate = getLastWelcomeDate();
		} catch (Exception e) {
			closeDatabase(db);
			try {
				Thread.sleep(1000);
				db = DatabaseOpener.getWritableDatabaseRetry(this);
				db.execSQL("update CurrentState set ParamDate = datetime('now') where ParamType = 'LastWelcome'");
				closeDatabase(db);
				lastWelcomeDate = null;
				lastWelcomeDate = getLastWelcomeDate();			
			} catch (Exception e2) {
				closeDatabase(db);
			}
		}	
	}
	
	// Retrieve a long from the column
	public long getLong(String key) {
		// Same rules as getInt, parsed with Long.parseLong.
		String ret = readState(key, true);
		if (ret == null || ret.equals(""))
			return 0;
		long n = Long.parseLong(ret);
		return n;
	}
	
	/**
	 * A RequestRatingDateTimePaid of "0" turns prompting off. Otherwise the first call stores a
	 * due time 90 days ahead (7776000000 ms), and a later call returns true once, storing "0",
	 * when the due time is between one and 30 whole days past.
	 */
	public boolean shouldRequestRating() {
		if (ActivityMain.ratingDisabled)
			return false;
		String rate = getState("RequestRatingDateTimePaid");
		if (rate == null || !rate.equals("0")) {
			rate = getState("RequestRatingDateTimePaid1");
			if (rate == null) {
				saveState("RequestRatingDateTimePaid1", Long.toString(System.currentTimeMillis() + 7776000000L));
			} else if (!rate.equals("0")) {
				long rateNum = Long.valueOf(rate); 
				long days = (rateNum - System.currentTimeMillis());
				// Integer division truncates toward zero: 5.5 days past gives -5 and returns true,
				// half a day past gives 0 and returns false, and 30 days or more past stays false.
				days = days / 86400000L;
				if (days < 0 && days > -30) {
					saveState("RequestRatingDateTimePaid1", "0");
					return true;
				}
			}
		}
		return false;
	}

	public void setInboundCalls(String val) {
		setProfileValue("InboundCalls", val);		
	}
	
	/**
	 * Compares the installed versionName with LastKnownVersion and stores the installed one
	 * whenever they differ. Returns true only when a version was stored before and differs; the
	 * first run stores it and returns false. If the package lookup fails, "?" is compared and
	 * stored.
	 */
	public boolean checkVersionChanged() {
		if (!this.versionCheckPending) {
			return false;
		}
		this.versionCheckPending = false;
		String packageName = "?", versionName = "?";
		try {
			packageName = this.context.getPackageName();
			versionName = this.context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException enf) {
			
		}

		String currentVersionName = versionName;
		versionName = getState("LastKnownVersion");
		if (versionName == null || !versionName.equals(currentVersionName)) {
			if (versionName == null) {
				this.versionChanged = true;
			}
			saveState("LastKnownVersion", currentVersionName);
			if (this.versionChanged) {
				return false;
			} else {
				return true;
			}
		} 
		return false;
	}
	
	public void setSmsMessages(String val) {
		setProfileValue("SMSMessages", val);		
	}
	
	/**
	 * The first call schedules the request 3 days ahead (259200000 ms) and seeds both answers as
	 * "Unknown". Afterwards it returns true once, when that time has passed, and stores "0" so it
	 * never fires again.
	 */
	public boolean checkDemographicsRequest() {
		String value = getState("RequestDemoGraphicsDateTime");
		if (value == null) { 
			saveState("RequestDemoGraphicsDateTime", Long.toString(System.currentTimeMillis() + 259200000L));
			saveState("MaleOrFemaleInterests", "Unknown");
			saveState("BirthDateApprox", "Unknown");
		} else if (!value.equals("0") && System.currentTimeMillis() > Long.valueOf(value)) {
			saveState("RequestDemoGraphicsDateTime", "0");
			return true;
		}
		return false;
	}
	
	/**
	 * Sets both static name fields, using "friend" when nothing is stored.
	 */
	public String loadFirstName() {
		String ret = getState("FirstName");
		if (ret == null) {
			firstName = "friend";
		} else {
			firstName = ret;
		}
		userName = firstName;
		return firstName;
	}

	public void setSmsMessagesGoogle(String val) {
		setProfileValue("SMSMessagesGoogle", val);		
	}

	/**
	 * A missing last name becomes an empty string.
	 */
	public String loadLastName() {
		lastName = getState("LastName");
		if (lastName == null) {
			lastName = "";
		}
		return lastName;
	}

	public void setPlusMessages(String val) {
		setProfileValue("PlusMessages", val);		
	}
    
	public void setFacebookMessages(String val) {
		setProfileValue("FacebookMessages", val);		
	}
	
	/**
	 * A missing Debug value is first written as "Off". Any stored value other than "On" counts as
	 * off, and ActivityMain.debugMode is set to match.
	 */
	public boolean loadDebugFlag() {
		String ret = getSetting("Debug");
		if (ret == null) {
			setDebug(false);
			ret = "Off";
		}
		if (ret.equals("On")) {
			ActivityMain.debugMode = true;
		} else {
			ActivityMain.debugMode = false;
		}
		return ret.equals("On");
	}
	
	public void setTwitterMessages(String val) {
		setProfileValue("TwitterMessages", val);		
	}
    
	/**
	 * Defaults to on, writing "On" the first time it is read; only "On" counts as true.
	 */
	public boolean isSwipeLeftDelete() {
		String ret = getSetting("SwipeLeftDelete");
		if (ret == null) {
			setSwipeLeftDelete(true);
			ret = "On";
		}
		if (ret.equals("On")) {
			return true;
		} else {
			return false;
		}
	}
			
	public String getSetting (String arg) {
		return getState(arg);
	}
			    
	/**
	 * Same defaulting as isSwipeLeftDelete: missing means on and is written back.
	 */
	public boolean isSwipeRightComplete() {
		String ret = getSetting("SwipeRightComplete");
		if (ret == null) {
			setSwipeRightComplete(true);
			ret = "On";
		}
		if (ret.equals("On")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Defaults to off; the first read writes "Off" through setShakeActivity, which also updates
	 * the widget.
	 */
	public boolean isShakeActivity() {
		String ret = getSetting("ShakeActivity");
		if (ret == null) {
			setShakeActivity(false);
			ret = "Off";
		}
		if (ret.equals("On")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the database directly; missing or any value other than exactly "On" is false.
	 */
	public boolean isOn(String settingName) { 
		boolean ret = false;
		String val = readState(settingName, true);
		if (val == null)
			return false;
		if (val.equals("On"))
			return true;
		return false;
	}

	/**
	 * Defaults to 5 when missing or empty; other non-numeric text throws NumberFormatException.
	 */
	public int getShakeSensitivity() {
		String ret = getState("ShakeSensitivity");
		if (ret == null || ret.equals(""))
			ret = "5";
		int x = 5;
		x = Integer.parseInt(ret);
		return x;
	}

	public long setCustomAppGrammar(String arg1) {
		return saveState("CustomAppGrammar", arg1);
	}

	public long setBookmarkGrammar(String arg1) {
		return saveState("BookmarkGrammar", arg1);
	}

	/**
	 * This and the message-style getters below return a default and write it under the current
	 * profile's key when neither the profile key nor the plain key has a value.
	 */
	public String getInboundCalls() {
    	String activeIn = getState("InboundCalls");
    	if (activeIn == null) {
    		activeIn = "Ignore";
    		setInboundCalls(activeIn);
    	}		
    	return activeIn;
	}

	/**
	 * Returns 0 without saving when there is no activity; otherwise saves the id and passes it to
	 * friendsMode when it exists.
	 */
	public long selectFriend(String friendId) {
		if (friendId == null)
			friendId = "";
		if (activity == null)
			return 0;
		long rc = saveState("SelectedFriendID", friendId);
		if (activity.friendsMode != null)
			((FriendsMode) activity.friendsMode).setCurrentFriend(friendId);
		return rc;
	}

	/**
	 * SMSMessages is one of getState's cache-bypassing keys, so this always queries.
	 */
	public String getSmsMessages() {
    	String activeIn = getState("SMSMessages");
    	if (activeIn == null) {
    		activeIn = "SpeakSoftlyPrompt";
        	setSmsMessages(activeIn);
    	}		
		return activeIn;
	}

	public long selectPlusFriend(String friendId) {
		if (friendId == null)
			friendId = "";
		if (activity == null)
			return 0;
		long rc = saveState("SelectedPlusFriendID", friendId);
		if (activity.plusFriendsMode != null)
			((PlusFriendsMode) activity.plusFriendsMode).setCurrentFriend(friendId);
		return rc;
	}

	public String getSmsMessagesGoogle() {
    	String activeIn = getState("SMSMessagesGoogle");
    	if (activeIn == null) {
    		activeIn = "SpeakSoftlyPrompt";
        	setSmsMessagesGoogle(activeIn);
    	}		
		return activeIn;
	}

	public long selectTwitterFriend(String friendId) {
		if (friendId == null)
			friendId = "";
		if (activity == null)
			return 0;
		long rc = saveState("SelectedTwitterFriendID", friendId);
		if (activity.twitterFriendsMode != null)
			((TwitterFriendsMode) activity.twitterFriendsMode).selectFriend(friendId);
		return rc;
	}

	public String getPlusMessages() {
    	String activeIn = getState("PlusMessages");
    	if (activeIn == null) {
    		activeIn = "Speak";
        	setPlusMessages(activeIn);
    	}		
		return activeIn;
	}

	public String getFacebookMessages() {
    	String activeIn = getState("FacebookMessages");
    	if (activeIn == null) {
    		activeIn = "Speak";
        	setFacebookMessages(activeIn);
    	}		
		return activeIn;
	}

	/**
	 * Shows the message on whichever of activity and service this instance holds; with neither it
	 * is dropped.
	 */
	public void notifyMessage(String msg) {
		if (activity != null)
			activity.showMessage(msg);
		if (service != null)
			service.showMessage(msg);
	}

	public String getTwitterMessages() {
    	String activeIn = getState("TwitterMessages");
    	if (activeIn == null) {
    		activeIn = "Speak";
        	setTwitterMessages(activeIn);
    	}		
		return activeIn;
	}
	
	/**
	 * Empty when never saved; otherwise the comma-separated text written by saveLastCarLocation.
	 */
	public String getLastCarLocation() {
		String value = getState("LastCarLocation");
		if (value == null)
			value = "";
		return value;
	}

	// -------------------------------------------------------------------------------------
	// The forms callers use for the settings above.

	// Reading a value (cache first, like getState)
	public String getValue(String key) { return getState(key); }
	/**
	 * These aliases read through getState, so its five cache-bypassing keys still go to the
	 * database.
	 */
	public String getString(String key) { return getState(key); }
	public String getOption(String key) { return getState(key); }
	public String getPreference(String key) { return getState(key); }
	public String getSettingValue(String key) { return getState(key); }
	public String readSetting(String key) { return getSetting(key); }

	// Reading a value, straight from the database when justDb is set (like readState)
	public String getSetting(String key, boolean justDb) { return readState(key, justDb); }
	public String getValue(String key, boolean justDb) { return readState(key, justDb); }
	public String getString(String key, boolean justDb) { return readState(key, justDb); }
	public String readPreference(String key, boolean justDb) { return readState(key, justDb); }
	public String readSetting(String key, boolean justDb) { return readState(key, justDb); }

	// Storing a value (like saveState)
	public long setValue(String key, String val) { return saveState(key, val); }
	public long putValue(String key, String val) { return saveState(key, val); }
	public long putString(String key, String val) { return saveState(key, val); }
	public long putSetting(String key, String val) { return saveState(key, val); }
	public long putPreference(String key, String val) { return saveState(key, val); }
	public long setSetting(String key, String val) { return saveState(key, val); }
	public long saveSetting(String key, String val) { return saveState(key, val); }
	public long setState(String key, String val) { return saveState(key, val); }
	/**
	 * Stores the decimal text of the int, as setInt does.
	 */
	public void putInt(String key, int value) { setInt(key, value); }

	// Removing a value (like removeState)
	public long remove(String key) { return removeState(key); }
	public long removeValue(String key) { return removeState(key); }
	public long removeSetting(String key) { return removeState(key); }

	/**
	 * Each call re-reads Debug and, when it is missing, writes "Off" and resets
	 * ActivityMain.debugMode.
	 */
	public boolean isLoggingEnabled() { return loadDebugFlag(); }
	public boolean isDebug() { return loadDebugFlag(); }
	public boolean isDebugEnabled() { return loadDebugFlag(); }
	public boolean isDebugMode() { return loadDebugFlag(); }
	public boolean isDeveloperMode() { return loadDebugFlag(); }

	/**
	 * All five return the stored SwipeLeftDelete flag, which defaults to on.
	 */
	public boolean isSwipeLeftEnabled() { return isSwipeLeftDelete(); }
	public boolean isSwipeDeleteEnabled() { return isSwipeLeftDelete(); }
	public boolean allowsListEditing() { return isSwipeLeftDelete(); }
	public boolean canEditList() { return isSwipeLeftDelete(); }
	public boolean isEditable() { return isSwipeLeftDelete(); }
	public boolean isSwipeRightEnabled() { return isSwipeRightComplete(); }
	public boolean isShakeEnabled() { return isShakeActivity(); }
	public boolean shouldAskForRating() { return shouldRequestRating(); }
	/**
	 * Inherits checkVersionChanged's once-per-instance rule, so only the first call can return
	 * true.
	 */
	public boolean hasWhatsNew() { return checkVersionChanged(); }
	public String getTimeOfDay() { return getTimeOfDayGreeting(); }
	public String getCarLocation() { return getLastCarLocation(); }
	public void saveParkedLocation(Location location) { saveLastCarLocation(location); }

	/**
	 * How incoming texts are read (for example "SpeakSoftlyPrompt"), and the same for Google
	 * Voice texts.
	 */
	public String getReadingStyle() { return getSmsMessages(); }
	public String getAltReadingStyle() { return getSmsMessagesGoogle(); }
	/**
	 * These one-argument overloads store SMS reading styles for the current profile, not On/Off
	 * flags like setFlag(String, boolean).
	 */
	public void setFlag(String readingStyle) { setSmsMessages(readingStyle); }
	public void saveFlag(String readingStyle) { setSmsMessagesGoogle(readingStyle); }

	// Profiles
	public boolean activateProfile(String profileId, boolean defer) { return switchProfile(profileId, defer); }
	public boolean setActiveProfile(String profileId, boolean defer) { return switchProfile(profileId, defer); }
	/**
	 * Takes an id and returns the matching profile's fields; a null id means the current profile.
	 */
	public String[] getActiveProfile(String profileId) { return findProfileById(profileId); }
	public String[] getProfile(String profileId) { return findProfileById(profileId); }
	public String getActiveProfileId() { return loadCurrentProfile(); }
	public String getActiveProfileName() { return getCurrentProfileName(); }

	// Selected contact and friends
	public String getContactId() { return getSelectedContactId(); }
	public String getRawContactId() { return getSelectedRawContactId(); }
	public long setContact(String contactId, String rawContactId) { return selectContact(contactId, rawContactId); }
	public long setCurrentContact(String contactId, String rawContactId) { return selectContact(contactId, rawContactId); }
	public long setFriendId(String friendId) { return selectFriend(friendId); }
	/**
	 * setCurrentFriendId selects a Plus friend and setCurrentId a Twitter friend, through
	 * selectPlusFriend and selectTwitterFriend.
	 */
	public long setCurrentFriendId(String friendId) { return selectPlusFriend(friendId); }
	public long setCurrentId(String friendId) { return selectTwitterFriend(friendId); }

	// The user
	public void savePetNames(ArrayList petNames) { setPetNames(petNames); }
	/**
	 * Reloads the first name from storage and updates both static name fields.
	 */
	public String getUserName() { return loadFirstName(); }
	public void setName(String name) { setFirstName(name); }
	/**
	 * String.valueOf turns a null argument into the text "null", which is then saved.
	 */
	public void setUserName(Object name) { setFirstName(String.valueOf(name)); }

	/**
	 * Writes the names held in memory back to the store.
	 */
	public void save() {
		// Both go to plain keys whatever profile is active, since saveState adds no prefix.
		saveState("FirstName", firstName);
		saveState("LastName", lastName);
	}

	/**
	 * Stores the text under BirthDateApprox, the key checkDemographicsRequest seeds with
	 * "Unknown".
	 */
	public void setAge(String age) { saveState("BirthDateApprox", age); }
	/**
	 * Stored as "On" or "Off", like the other flags.
	 */
	public void setNormalizeText(boolean normalize) { setFlag("NormalizeText", normalize); }

	/**
	 * The name the assistant calls the user by this time: a pet name or the first name.
	 */
	public static String getSpokenName() { return pickRandomPetName(); }
}
