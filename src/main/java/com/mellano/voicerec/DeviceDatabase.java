/*
 * Keeps a Devices table in a local SQLite file and sends HTTP GET commands to a device server. The
 * table holds a server address, device ID, description, type and four free-text parameters for
 * each device. Every read goes through queryDevices, which the type filters and getDevicesByIds
 * feed with a selection. Each write opens a writable handle, runs one statement and closes it.
 * Each constructor runs a query first, so a missing table is created through that query's failure
 * path. Logs and errors go to whichever of activity and service is set, plus the shared remote log
 * or Logcat.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DeviceDatabase extends SQLiteOpenHelper {
	
	/**
	 * Set only by the ActivityMain constructor; logMessage, reportError and fetchBufferStatus skip
	 * it when it is null.
	 */
	ActivityMain activity;
	/**
	 * Set only by the VoiceHost constructor; together with activity it decides where logs and
	 * errors go.
	 */
	BackgroundService service;
	


	public DeviceDatabase(Context context) {
		
		super(context, "BulletProof.db", null, 1);
		// The result is discarded; what remains is queryDevices' fallback, which creates the table
		// when the query throws.
		queryDevices(columnId + " = 0" , null);
	}
	
	public DeviceDatabase(ActivityMain activity) {
		super(activity, "BulletProof.db", null, 1);
		
		this.activity = activity;
		
		// Same table check as the other constructors, but this selection loads every row only to
		// discard it.
		queryDevices(columnId + " >= 0" , null);
	}
	
	public DeviceDatabase(VoiceHost robo) {
		
		super(robo.service, "BulletProof.db", null, 1);
		// activity stays null here.
		this.service = robo.service;
		
		queryDevices(columnId + " = 0" , null);
	}

	static final String tableDevices = "Devices";
	
	static final String columnId = "_id";
	static final String columnServerAddress = "ServerAddress";
	static final String columnDeviceId = "DeviceID";
	static final String columnDescription = "Description";
	static final String columnDeviceType = "DeviceType";
	static final String columnParam1 = "Param1";
	static final String columnParam2 = "Param2";
	static final String columnParam3 = "Param3";
	static final String columnParam4 = "Param4";
	
	/**
	 * Position-matched with cipherKey: a character's index here picks the character at the same
	 * index there. Both are static and non-final, so a change affects every caller.
	 */
	static String cipherAlphabet = "ABCDEFGHIJKLMNOP";
	static String cipherKey = "6E2A195D7F3B084C";
	
	// Maps the first character through the substitution table
	public static String encodeChar(String c) {
		
		// Only the first character is read. An empty input throws at substring(0, 1), and a
		// character outside cipherAlphabet gives -1, so substring(-1, 0) throws
		// StringIndexOutOfBoundsException.
		int i = DeviceDatabase.cipherAlphabet.indexOf(c.substring(0, 1));
		return "" + DeviceDatabase.cipherKey.substring(i, i + 1);
	}
	
	// The X10 house code of a device address such as "C3"
	public static String getHouseCode(String address) {
		return encodeChar(address);
	}

	// The X10 house code followed by the unit's code, for a zone address such as "C3"
	public static String getZoneIndicator(String address) {
		return encodeCharWithIndex(address);
	}

	// Maps the first character, then appends the table character at the 1-based index that follows it
	public static String encodeCharWithIndex(String c) {
		
		int i = DeviceDatabase.cipherAlphabet.indexOf(c.substring(0, 1));
		String s = "" + DeviceDatabase.cipherKey.substring(i, i + 1);
		// Example: "C12" parses 12, so i is 11 and the 12th key character is appended. An empty or
		// non-numeric tail, or a number outside 1 to 16, throws inside the try and is swallowed,
		// leaving only the one mapped character.
		try {
			i = Integer.parseInt(c.substring(1)) - 1;
			s += cipherKey.substring(i, i + 1);
		} catch (Exception e) {}
		return s;
	}
	
	/**
	 * Only non-null arguments are written, so null means leave the column unchanged, not clear it.
	 * Returns the number of rows changed (0 or 1, as _id is the key), or -1 for a null id without
	 * opening the database.
	 */
	public synchronized int updateDevice(String id, String address, String deviceId, String description, String type, String param1, String param2, String param3, String param4) {
		
		ContentValues newValues = new ContentValues();
		
		int result;
		
		if (address != null)
			newValues.put(columnServerAddress, address);
		if (deviceId != null)
			newValues.put(columnDeviceId, deviceId);
		if (description != null)
			newValues.put(columnDescription, description);
		if (type != null)
			newValues.put(columnDeviceType, type);			
		if (param1 != null)
			newValues.put(columnParam1, param1);
		if (param2 != null)
			newValues.put(columnParam2, param2);
		if (param3 != null)
			newValues.put(columnParam3, param3);
		if (param4 != null)
			newValues.put(columnParam4, param4);		
		
		if (id != null)
		{
	
			// ask the database object to update the database row of given ID
			String[] args = {id};
			
			SQLiteDatabase dbVoice = DatabaseOpener.openWritable(this);
	
			result = dbVoice.update(tableDevices, newValues, columnId+"=?", args);	
	
			closeDatabase(dbVoice);	
			
		}
		else
			result = -1;
		
		return result;
	}
	
	/**
	 * Returns the new _id, or -1 when insert reports failure or any step throws; a thrown error
	 * goes to reportError and never reaches the caller.
	 */
	public synchronized long insertDevice(String address, String deviceId, String description, String type, String param1, String param2, String param3, String param4) {
		
		ContentValues newValues = new ContentValues();
		
		long result;
		
		if (address != null)
			newValues.put(columnServerAddress, address);
		if (deviceId != null)
			newValues.put(columnDeviceId, deviceId);
		if (description != null)
			newValues.put(columnDescription, description);
		if (type != null)
			newValues.put(columnDeviceType, type);
		// An EZIO40 device gets four colon-separated defaults, one item per relay, for each of
		// param1 to param3 that is missing. Explicit arguments win, so passing only param1 keeps
		// it and defaults the other two.
		if (type != null && type.equals("EZIO40")) {
			if (param1 == null)
				param1 = "Relay 1:Relay 2:Relay 3:Relay 4";
			if (param2 == null)
				param2 = "On:On:On:On";
			if (param3 == null)
				param3 = "0:0:0:0";
		}
		if (param1 != null)
			newValues.put(columnParam1, param1);
		if (param2 != null)
			newValues.put(columnParam2, param2);
		if (param3 != null)
			newValues.put(columnParam3, param3);	
		if (param4 != null)
			newValues.put(columnParam4, param4);

		SQLiteDatabase dbVoice = null;
		result = -1;
		
		try {
			dbVoice = DatabaseOpener.openWritable(this);
	
			// With columnId as the null-column hack, a row with no values still inserts; _id then
			// takes the next rowid.
			result = dbVoice.insert(tableDevices, columnId, newValues);	
	
			closeDatabase(dbVoice);
			
		} catch (Exception e) { reportError(e); }
		
		return result;
	}
	
	/**
	 * Returns the number of rows deleted, 0 when no row has that _id, or -1 for a null id without
	 * touching the database.
	 */
	public synchronized int deleteDevice(String id) {
		
		int result;
		
		if (id != null)
		{
	
			String[] args = {id};
			// delete the row with given ID
			SQLiteDatabase dbVoice = DatabaseOpener.openWritable(this);
			
			result = dbVoice.delete(tableDevices, columnId+"=?", args);
	
			closeDatabase(dbVoice);
			
		}
		else
			result = -1;
		
		return result;
	}	
		
	/**
	 * Same as requestAlternate except for the command prefix "0262" placed before the device ID.
	 */
	public String requestDefault(String hostsInfo, String deviceId, String suffix) {
		
		return sendRequest("0262", hostsInfo, deviceId, suffix);
	}
	
	// hostsInfo is "server" or "server@login|password"
	public String sendRequest(String command, String hostsInfo, String deviceId, String suffix) {
		
		// Dots are removed before the ID goes into the URL: "1A.2B.3C" becomes "1A2B3C".
		deviceId = deviceId.replace(".", "");
		
		String server = hostsInfo;
		String login = "";
		String password = "";
		String urlString = "";
		
		try {
		
		// Example: "hub@admin|pw" gives server "hub", login "admin" and password "pw". With "@"
		// but no "|", login.substring(0, -1) throws, the outer catch logs it and null is returned.
		if (server.contains("@")) {
			
			login = server.substring(server.indexOf("@") + 1);
			server = server.substring(0, server.indexOf("@"));
			password = login.substring(login.indexOf("|") + 1);
			login = login.substring(0, login.indexOf("|"));
			
		}
		
			final String l = login;
			final String p = password;
			
			// Authenticator.setDefault is process-wide. The credentials set here answer
			// authentication challenges for every later URL connection in the app, including
			// fetchBufferStatus, until the next call replaces or clears them.
			if (login.equals(""))
				Authenticator.setDefault(null);
			else {
				Authenticator.setDefault(
				new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(l, p.toCharArray());
					}
				});
			}
		
			urlString = "http://" + server + "/3?" + command + deviceId  + suffix + "=I=3";
			
			logMessage("URL:" + urlString);
			
			URL url = new URL(urlString);
	        
	        // Counts failures; the request repeats until it succeeds or has failed 11 times, since
	        // retryCount runs 1 to 11 against the check "> 10".
	        int retryCount = 0;
	        
			while (true) {

				try {

					URLConnection conn = url.openConnection();
	
					conn.setUseCaches(false);
					
					BufferedReader in = new BufferedReader(
					new InputStreamReader(
					conn.getInputStream()));
	
					String downloadLine;
					StringBuffer downloadString=new StringBuffer();
	
	
					// readLine strips line terminators and nothing is added back, so a multi-line
					// reply comes back as one joined line.
					while (( downloadLine = in.readLine()) != null)
					{
						downloadString.append(downloadLine);
					}
	
					return downloadString.toString().trim();
	
	
				} catch (Exception e) {
	
					// Waits 5 seconds before each retry. An interrupt makes sleep throw
					// InterruptedException out of this catch; the outer catch logs it and the
					// method returns null.
					Thread.sleep(5000);
					retryCount ++;
					
					if (retryCount > 10) {
						logMessage("failed to open URL:" + urlString);
						if (e != null) {
							logMessage(e.getMessage());
							reportError(e);	
						}
						// Leaving the loop falls through to the final return null.
						break;
					}
				}
			}

		} catch (Exception e) {
			
			logMessage("URL:" + urlString);
			
			reportError(e);
		}
		
		return null;
			
	}
	
	
	/**
	 * Differs from requestDefault only in the command prefix "0263".
	 */
	public String requestAlternate(String hostsInfo, String deviceId, String suffix) {
		return sendRequest("0263", hostsInfo, deviceId, suffix);
	}

	/**
	 * Makes a single GET of /buffstatus.xml, with no retry and no credentials of its own; it uses
	 * whatever default Authenticator sendRequest last set. Lines are joined without separators and
	 * trimmed. Any failure goes only to activity, and the method returns null.
	 */
	public String fetchBufferStatus(String hostName) {
		

		try {
			URL url = new URL("http://" + hostName + "/buffstatus.xml");

			URLConnection conn = url.openConnection();

			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							conn.getInputStream()));

			String downloadLine;
			StringBuffer downloadString=new StringBuffer();


			while (( downloadLine = in.readLine()) != null)
			{
				downloadString.append(downloadLine);
			}


			return downloadString.toString().trim();

		} catch (Exception e) {
			// This uses activity directly, when it is set.
			if (activity != null)
				activity.handleException(e);
			return null;
		}

	}

	/**
	 * Swallows every exception, including the NullPointerException of a null database, so a close
	 * never throws.
	 */
	public void closeDatabase(SQLiteDatabase database) {
		
		try {
			
			database.close();
			
		} catch (Exception e) {
			 	
		}		
	}

	public void releaseResources() {
	}
	
	/**
	 * Accepts ids separated by commas or semicolons. Example: "3;5;" becomes "3,5", which gives
	 * the selection "_id IN (?,?)" with args {"3","5"}. Only one leading and one trailing
	 * separator are stripped, so ",,3" leaves an empty id that matches no row. Null or empty input
	 * returns an empty list without a query.
	 */
	public ArrayList getDevicesByIds(String deviceIds) {
		
		if (deviceIds == null)
			return new ArrayList();
		
		deviceIds = deviceIds.replace(";", ",");
		
		if (deviceIds.startsWith(",")) 
			deviceIds = deviceIds.substring(1);
		if (deviceIds.endsWith(","))
			deviceIds = deviceIds.substring(0, deviceIds.length()-1);		
		
		if (deviceIds.equals(""))
			return new ArrayList();
		
		// bind each id as an argument instead of pasting it into the SQL
		String[] ids = deviceIds.split(",");
		StringBuilder placeholders = new StringBuilder();
		// Trimming makes "3, 5" bind "5" rather than " 5"; one placeholder is added per id so the
		// counts always match.
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ids[i].trim();
			placeholders.append(i == 0 ? "?" : ",?");
		}
		
		return queryDevices(columnId + " IN (" + placeholders + ")" , ids);
	}
	

	/**
	 * The filter is ANDed onto the caller's selection, and selectionArgs pass through unchanged.
	 * For example, "ServerAddress = ?" becomes "ServerAddress = ? AND DeviceType NOT IN
	 * ('Zone','Scene')". A row whose DeviceType is NULL fails both NOT IN and =, so it appears in
	 * none of the four filtered lists.
	 */
	public ArrayList getDevicesExceptZoneAndScene(String selection, String[] selectionArgs) {
		
		if (selection == null)
			selection = "";
		if (!selection.equals(""))
			selection += " AND ";
		selection += columnDeviceType + " NOT IN ('Zone','Scene')";
		
		return queryDevices(selection, selectionArgs);
	}
	
	/**
	 * Same composition as getDevicesExceptZoneAndScene, keeping only Zone rows.
	 */
	public ArrayList getZoneDevices(String selection, String[] selectionArgs) {
		
		if (selection == null)
			selection = "";
		if (!selection.equals(""))
			selection += " AND ";
		selection += columnDeviceType + " = 'Zone'";
		
		return queryDevices(selection, selectionArgs);
	}
	
	public ArrayList getSceneDevices(String selection, String[] selectionArgs) {
		
		if (selection == null)
			selection = "";
		if (!selection.equals(""))
			selection += " AND ";
		selection += columnDeviceType + " = 'Scene'";
		
		return queryDevices(selection, selectionArgs);
	}	
	
	/**
	 * Unlike getDevicesExceptZoneAndScene, this keeps Zone rows and drops only Scene rows.
	 */
	public ArrayList getNonSceneDevices(String selection, String[] selectionArgs) {
		
		if (selection == null)
			selection = "";
		if (!selection.equals(""))
			selection += " AND ";
		selection += columnDeviceType + " NOT IN ('Scene')";
		
		return queryDevices(selection, selectionArgs);
	}
	

	/**
	 * Reads every row and discards them; what lasts is queryDevices' table creation when the query
	 * throws.
	 */
	public void loadAll() {
		queryDevices(columnId + " >= 0" , null);
	}
	

	/**
	 * Returns one String[9] per row in projection order: _id, ServerAddress, DeviceID,
	 * Description, DeviceType, then Param1 to Param4. SQL NULLs come back as null, rows are sorted
	 * by DeviceType and de-duplicated by the distinct flag. It never returns null: no match, or a
	 * failed query, gives an empty list.
	 */
	synchronized public ArrayList queryDevices(String selection, String[] selectionArgs) {
		
		ArrayList result = new ArrayList();
			
		Cursor cursor;
		
		SQLiteDatabase dbVoice = DatabaseOpener.openReadable(this);
		
		try {
			cursor = dbVoice.query(true,
					 tableDevices,
					 new String[] {columnId, columnServerAddress, columnDeviceId, columnDescription, columnDeviceType, columnParam1, columnParam2, columnParam3, columnParam4},
					 selection,
					 selectionArgs, null, null, columnDeviceType, null);
		} catch (Exception e) {
			
			// Any query exception lands here, from a missing table or from a bad selection. The
			// table is created if absent and an empty list is returned, so the caller sees no
			// error.
			closeDatabase(dbVoice);
			// onCreate creates the table on the database it is handed, so a writable one is opened
			// for it.
			dbVoice = DatabaseOpener.openWritable(this);
			this.onCreate(dbVoice);
			closeDatabase(dbVoice);
			return result;
		}
		
		// moveToFirst is false on an empty cursor; both branches close the cursor and the database
		// before returning.
		if (cursor.moveToFirst()) {
		
			while (true) {
			
				if (cursor.isAfterLast()) {
					break;
				}
				
				String[] arrayRow = new String[] {cursor.getString(0),
						cursor.getString(1), 
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getString(5),
						cursor.getString(6),
						cursor.getString(7),						
						cursor.getString(8)
						};
				
				result.add(arrayRow);
				
				cursor.moveToNext();

			}
			
			cursor.close();
			
			closeDatabase(dbVoice);	
			
			return result;
			
		} else {
			cursor.close();
			
			closeDatabase(dbVoice);	
			
			return result;
		}
		
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// _id INTEGER PRIMARY KEY aliases SQLite's rowid, which is why insert returns the new _id.
		String createQuery = "CREATE TABLE " + tableDevices +
				" (" + columnId + " INTEGER PRIMARY KEY , " + 
				columnServerAddress + " TEXT, " +
				columnDeviceId + " TEXT, " +
				columnDescription + " TEXT, " +
				columnDeviceType + " TEXT, " +
				columnParam1 + " TEXT, " +
				columnParam2 + " TEXT, " +
				columnParam3 + " TEXT, " +
				columnParam4 + " TEXT)";


		// The table is created on the db passed in, which the caller closes, and a "table already
		// exists" error is swallowed.
		try {
		
			db.execSQL(createQuery);
			
		} catch (Exception e) {
			
		}
		


	}
	
	/**
	 * Each message goes to every target that is set: activity and service both, then the remote
	 * log with an "INSTA:" prefix. When that static log is null, it goes to Logcat under the tag
	 * "bullet" instead.
	 */
	public void logMessage(String message) {
		
		if (activity != null) {
			activity.logMessage(message);
		}
		
		if (service != null) {
			service.logMessage(message);
		}
		
        if (BackgroundService.remoteLog != null) {
        	BackgroundService.remoteLog.logMessage("INSTA:" + message);
        }else
        	Log.d("bullet", String.valueOf(message));
	}
	

	/**
	 * Same routing as logMessage. A null e.getMessage() is logged as "null" through
	 * String.valueOf.
	 */
	public void reportError(Exception e) {

         if (activity != null) {
        	 activity.handleException(e);
         }
		
         if (service != null) {
        	 service.handleException(e);
         }
		
         if (BackgroundService.remoteLog != null) {
        	 BackgroundService.remoteLog.handleException(e);
         } else
        	 Log.d("bullet", String.valueOf(e.getMessage()));
		
	}
	

	/**
	 * Empty; every constructor passes version 1, so the schema comes only from onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
	}
	

}
