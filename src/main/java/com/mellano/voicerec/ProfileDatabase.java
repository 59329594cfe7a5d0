/*
 * Stores named profiles in the Profiles table of the BulletProof.db SQLite file at schema version
 * 1, one row per profile with an integer key, a name, an entry text and a date text. Each
 * constructor first runs a probe query, and when that query throws, queryEntries builds the table
 * through onCreate, which also seeds eight default profiles. Every read goes through queryEntries,
 * which returns rows as four-string arrays, while insert, update and delete each open a handle and
 * close it when done. Errors and change messages go to whichever of the activity or service fields
 * a constructor set, and the Context constructor sets neither, so both calls then do nothing.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

public class ProfileDatabase extends SQLiteOpenHelper {

	/**
	 * At most one of these is set, by the constructor that receives it; reportError and
	 * notifyChanged skip whichever is null.
	 */
	BackgroundService service = null;
	ActivityMain activity = null;
	
	static final String TABLE_NAME = "Profiles";
	static final String COLUMN_ID = "_id";
	static final String COLUMN_ENTRY_NAME = "EntryName";
	static final String COLUMN_ENTRY = "Entry";
	static final String COLUMN_ENTRY_DATE = "EntryDate";

	public ProfileDatabase(Context context) {
		super(context, "BulletProof.db", null, 1);
		//a failed query recreates the table if it is missing
		queryEntries("_id = 0", null);
	}

	public ProfileDatabase(ActivityMain frm) {
		super(frm, "BulletProof.db", null, 1);
		activity = frm;
		//a failed query recreates the table if it is missing
		queryEntries("_id = 0", null);
		// Runs after the probe, so on a fresh install the seeded Wired Headset row is already
		// there and is found instead of being inserted a second time.
		ensureWiredHeadset();
	}
	

	public ProfileDatabase(RecognizerManager manager) {
		super(manager.service, "BulletProof.db", null, 1);
		service = manager.service;
		//a failed query recreates the table if it is missing
		queryEntries("_id = 0", null);
		ensureWiredHeadset();
	}

	private void ensureWiredHeadset() {
		//recreate the Wired Headset profile if it is missing
		String[] results = getEntryByName("Wired Headset");
		// The re-created row gets empty entry and date strings; an empty date is not null, so
		// insertEntry keeps it and does not stamp the current time.
		if (results == null)
			insertEntry("Wired Headset", "", "");
	}

	//update entry
	public synchronized int updateEntry(String id, String entryName, String entry, String entryDate) {
		// Stays -1 when id is null and no update runs; otherwise it is the number of rows changed,
		// 0 when no row has that id.
		int numRows = -1;
		ContentValues values = new ContentValues();
		// A null argument leaves that column out of the update, so only the fields that are given
		// change.
		if (entryName != null)
			values.put(COLUMN_ENTRY_NAME, entryName);
		if (entry != null)
			values.put(COLUMN_ENTRY, entry);
		if (entryDate != null)
			values.put(COLUMN_ENTRY_DATE, entryDate);
		
		if (id != null) {
			String[] tmpArgs = new String[] {id};
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			numRows = db.update(TABLE_NAME, values, "_id=?", tmpArgs);
			closeDatabase(db);
		}
		return numRows;
	}

	//insert record
	public synchronized long insertEntry(String entryName, String entry, String entryDate) {
		// Stays -1 if the insert fails or throws; otherwise it holds the new row id, not a row
		// count.
		long numRows = -1;
		ContentValues values = new ContentValues();
		if (entryName != null)
			values.put(COLUMN_ENTRY_NAME, entryName);
		if (entry != null)
			values.put(COLUMN_ENTRY, entry);
		// Only a null date is replaced; the stamp uses the yyyy-MM-dd HH:mm:ss form, which sorts
		// in time order under the text ordering of queryEntries.
		if (entryDate != null)
			values.put(COLUMN_ENTRY_DATE, entryDate);
		else
			values.put(COLUMN_ENTRY_DATE, TextUtils2.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		try {
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			numRows = db.insert(TABLE_NAME, "_id", values);
			closeDatabase(db);
		} catch (Exception e) {
			reportError(e);
		}
		return numRows;
	}

	//get all records	
	public synchronized ArrayList queryEntries(String where, String[] whereArgs) {
		SQLiteDatabase db;
		Cursor cursor = null;
		ArrayList values = new ArrayList();
		
			db = DatabaseOpener.openReadable(this);
			try {
				// Runs a distinct query ordered by EntryDate as text, so rows with an empty date,
				// such as the seeded ones, come first and stamped rows follow from oldest to
				// newest.
				cursor = db.query(true, TABLE_NAME, new String[] {COLUMN_ID, COLUMN_ENTRY_NAME, COLUMN_ENTRY, COLUMN_ENTRY_DATE}, where, whereArgs, null, null, COLUMN_ENTRY_DATE, null);
			} catch (Exception e) {
				// The readable handle is closed and onCreate is given a writable handle.
				closeDatabase(db);
				db = DatabaseOpener.openWritable(this);
				// If the table already exists, CREATE TABLE throws inside onCreate and seeding is
				// skipped; either way this call returns an empty list.
				onCreate(db);
				closeDatabase(db);
				return values;
			}
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					// Each row becomes {id, name, entry, date} as strings, which callers read by
					// index 0 to 3.
					values.add(new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)});
					cursor.moveToNext();
				}
				cursor.close();
				closeDatabase(db);
			} else {
				cursor.close();
				closeDatabase(db);
			}
		return values;
	}

	public void refresh() {
	}

	/**
	 * On a newly created, empty table the eight rows Default, Home, Work, Car, Night, Bluetooth,
	 * Power Connected and Wired Headset get INTEGER PRIMARY KEY ids 1 to 8 in that order.
	 */
	public void seedDefaults(SQLiteDatabase db) {
		
		//seed default profiles
		ContentValues initVals = new ContentValues();
		initVals.put(COLUMN_ENTRY_NAME, "Default");
		initVals.put(COLUMN_ENTRY, "");
		initVals.put(COLUMN_ENTRY_DATE, "");
		// insert returns -1 on failure; the same ContentValues is reused below, and each put
		// overwrites the previous value.
		long result = db.insert(TABLE_NAME, COLUMN_ID, initVals);
		//seed the rest only if the first insert succeeded
		if (result >= 0) {
			initVals.put(COLUMN_ENTRY_NAME, "Home");
			initVals.put(COLUMN_ENTRY, "");
			initVals.put(COLUMN_ENTRY_DATE, "");
			db.insert(TABLE_NAME, COLUMN_ID, initVals);
			initVals.put(COLUMN_ENTRY_NAME, "Work");
			initVals.put(COLUMN_ENTRY, "");
			initVals.put(COLUMN_ENTRY_DATE, "");
			db.insert(TABLE_NAME, COLUMN_ID, initVals);
			initVals.put(COLUMN_ENTRY_NAME, "Car");
			initVals.put(COLUMN_ENTRY, "");
			initVals.put(COLUMN_ENTRY_DATE, "");
			db.insert(TABLE_NAME, COLUMN_ID, initVals);
			initVals.put(COLUMN_ENTRY_NAME, "Night");
			initVals.put(COLUMN_ENTRY, "");
			initVals.put(COLUMN_ENTRY_DATE, "");
			db.insert(TABLE_NAME, COLUMN_ID, initVals);
			initVals.put(COLUMN_ENTRY_NAME, "Bluetooth");
			initVals.put(COLUMN_ENTRY, "");
			initVals.put(COLUMN_ENTRY_DATE, "");
			db.insert(TABLE_NAME, COLUMN_ID, initVals);
			initVals.put(COLUMN_ENTRY_NAME, "Power Connected");
			initVals.put(COLUMN_ENTRY, "");
			initVals.put(COLUMN_ENTRY_DATE, "");
			db.insert(TABLE_NAME, COLUMN_ID, initVals);
			initVals.put(COLUMN_ENTRY_NAME, "Wired Headset");
			initVals.put(COLUMN_ENTRY, "");
			initVals.put(COLUMN_ENTRY_DATE, "");
			db.insert(TABLE_NAME, COLUMN_ID, initVals);
		}
	}

	public void reportError(Exception e) {
		if (activity != null)
			activity.reportError(e);
		if (service != null)
			service.reportError(e);
	}

	/**
	 * A null id falls back to "1", the Default row on a freshly seeded table; the result is null
	 * unless exactly one row matches.
	 */
	public String[] getEntryById(String id) {
		if (id == null)
			id = "1"; //default entry
		String[] results = null;
		ArrayList values = queryEntries("_id = ?", new String[]{id});
		if (values.size() == 1) {
			results = (String[])values.get(0);
		}
		return results;		
	}

	public void closeDatabase(SQLiteDatabase db) {
		try {
			// Exceptions from close are swallowed, so a failed close cannot replace the caller's
			// result.
			db.close();
		} catch (Exception ex) {
		}
	}

	public String[] getEntryByName(String name) {
		// Null becomes the empty string, which matches only rows with an empty name; the result is
		// null for zero matches and for two or more.
		if (name == null)
			name = "";
		String[] results = null;
		ArrayList values = queryEntries("EntryName = ?", new String[]{name});
		if (values.size() == 1) {
			results = (String[])values.get(0);
		}
		return results;		
	}

	public synchronized int deleteEntry(String id) {
		//profiles with ids up to this one cannot be deleted
		int numProfiles = 7;
		int rows = -1;
		// id must parse as a decimal int or parseInt throws. deleteEntry("7") returns -1 without
		// touching the table, while "8" deletes; the seeded Wired Headset row is id 8 on a fresh
		// table, and ensureWiredHeadset inserts it again the next time the activity or manager
		// constructor runs.
		if (id != null && Integer.parseInt(id) > numProfiles) {
			String[] tmpArgs = new String[] {id};
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			rows = db.delete(TABLE_NAME, COLUMN_ID + "=?", tmpArgs);
			closeDatabase(db);
		}
		return rows;
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	//on table creation
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder buffer = new StringBuilder();

		// The table is built on the passed handle, which the caller opens and closes.
		
		//write table data to db
		buffer.append("CREATE TABLE ");
		buffer.append(TABLE_NAME);
		buffer.append(" (");
		buffer.append(COLUMN_ID);
		buffer.append(" INTEGER PRIMARY KEY , ");
		buffer.append(COLUMN_ENTRY_NAME);
		buffer.append(" TEXT, ");
		buffer.append(COLUMN_ENTRY);
		buffer.append(" TEXT, ");
		buffer.append(COLUMN_ENTRY_DATE);
		buffer.append(" TEXT)");

		try {
			// execSQL throws when the table already exists, and the catch then skips seedDefaults,
			// so defaults are seeded only together with a newly created table.
			db.execSQL(buffer.toString());
			seedDefaults(db);
		} catch (Exception ex) {
		}

	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//we don't support other versions, so do nothing for now.
	}

	// the names BulletProofDatabase and ProfileMode use for the methods above
	public String[] findById(String id) { return getEntryById(id); }
	public String[] getProfile(String id) { return getEntryById(id); }
	public String[] findByName(String name) { return getEntryByName(name); }
	public ArrayList listProfiles(String where, String[] whereArgs) { return queryEntries(where, whereArgs); }
	public ArrayList queryProfiles(String where, String[] whereArgs) { return queryEntries(where, whereArgs); }
	public long insertProfile(String entryName, String entry, String entryDate) { return insertEntry(entryName, entry, entryDate); }
	public int updateProfile(String id, String entryName, String entry, String entryDate) { return updateEntry(id, entryName, entry, entryDate); }
	public int deleteProfile(String id) { return deleteEntry(id); }

	/**
	 * Each write above commits on its own; this ends a transaction still open on the helper's
	 * database as successful.
	 */
	public synchronized void commit() {
		// Obtained straight from the helper and left open; when no transaction is in progress,
		// this call changes nothing.
		SQLiteDatabase db = getWritableDatabase();
		if (db.inTransaction()) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public void notifyChanged(String msg) {
		if (activity != null) {
			//show status message
			activity.showMessage(msg);
		}
		if (service != null) {
			service.notifyProfileChanged(msg);
		}
	}
}
