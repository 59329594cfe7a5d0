package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Helper for the "Application" table, stored in the same database file as AppDatabase.
 */
public class ApplicationDatabase extends SQLiteOpenHelper
{
	static final String TABLE_NAME = "Application";
	static final String COLUMN_ID = "_id";
	static final String COLUMN_ENTRY_NAME = "EntryName";
	static final String COLUMN_ENTRY = "Entry";
	static final String COLUMN_ENTRY_DATE = "EntryDate";

	ActivityMain activity;
	BackgroundService background;

	public ApplicationDatabase(ActivityMain activity)
	{
		super(activity, "BulletProof.db", null, 1);
		this.activity = activity;
		// Probe the table; a failing query creates it.
		queryEntries(COLUMN_ID + " = 0", null);
	}

	public ApplicationDatabase(Context context)
	{
		super(context, "BulletProof.db", null, 1);
		// Probe the table; a failing query creates it.
		queryEntries(COLUMN_ID + " = 0", null);
	}

	public ApplicationDatabase(RecognizerManager main)
	{
		// This is the only constructor that sets a background sink; the others leave it null.
		super(main.service, "BulletProof.db", null, 1);
		this.background = main.service;
		// Probe the table; a failing query creates it.
		queryEntries(COLUMN_ID + " = 0", null);
	}

	/**
	 * Delete records by specifying the id
	 * 
	 * @return number of records deleted, or -1 for a null id.
	 */
	public synchronized int deleteById (String id)
	{
		int result = -1;
		// A null id returns -1 without deleting anything, unlike AppDatabase, where null deletes
		// every row.
		if (id != null) {
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			result = db.delete(
					TABLE_NAME, 
					COLUMN_ID + "=?", 
					new String[] { id });
			closeDatabase(db);
		}
		return result;
	}
	
	/**
	 * Update record with the particular id.
	 * Null values are not touched.
	 * 
	 * @return number of records updated.
	 */
	public synchronized int updateEntry (
			String id, 
			String entry, 
			String entryName,
			String entryDate)
	{
		// The argument order is entry, then entryName, while the table's columns list name before
		// entry.
		ContentValues data = new ContentValues();
		if (entry != null) data.put(COLUMN_ENTRY, entry);
		if (entryName != null) data.put(COLUMN_ENTRY_NAME, entryName);
		if (entryDate != null) data.put(COLUMN_ENTRY_DATE, entryDate);

		int result = -1;
		if (id != null) {
			String[] ids = new String[] { id };
			// The handle is used without a null check, so a failed open throws.
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			result = db.update(TABLE_NAME, data, COLUMN_ID + "=?", ids);
			closeDatabase(db);
		}
		return result;
	}
	
	/**
	 * Insert record with the particular data.
	 * A missing date is filled with the current time.
	 * 
	 * @return _id of record inserted, or -1 on failure.
	 */
	public synchronized long insertEntry (String entry, String entryName, String entryDate)
	{
		ContentValues data = new ContentValues();
		if (entry != null) data.put(COLUMN_ENTRY, entry);
		if (entryName != null) data.put(COLUMN_ENTRY_NAME, entryName);
		if (entryDate != null) {
			data.put(COLUMN_ENTRY_DATE, entryDate);
		} else {
			// The fallback date uses "yyyy-MM-dd HH:mm:ss", so it sorts correctly as text, e.g.
			// "2020-01-02 03:04:05".
			data.put(COLUMN_ENTRY_DATE, TextUtils2.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		}

		long id = -1;
		try {
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			id = db.insert(TABLE_NAME, COLUMN_ID, data);
			closeDatabase(db);
		} catch (Exception e) {
			// The failure is reported to the sinks, and -1 is still returned.
			reportError(e);
		}
		return id;
	}
	
	/**
	 * Search for records matching the selection.
	 * @param selection 
	 * 		a selection criteria to apply when filtering rows. 
	 * 		If null then all rows are included.
	 * @param selectionArgs
	 * 		You may include ?s in selection, which will be replaced by the values 
	 * 		from selectionArgs, in order that they appear in the selection.
	 * 		The values will be bound as Strings.
	 * 
	 * @return the matching rows, each as a String array of all columns.
	 */
	public synchronized ArrayList queryEntries (String selection, String[] selectionArgs)
	{
		ArrayList results = new ArrayList();
		SQLiteDatabase db = DatabaseOpener.getReadableDatabaseRetry(this);
		Cursor cursor = null;
		try {
			cursor = db.query(
					true,
					TABLE_NAME, 
					new String [] { 
						COLUMN_ID,
						COLUMN_ENTRY, 
						COLUMN_ENTRY_NAME,
						COLUMN_ENTRY_DATE },
					selection, 
					selectionArgs, 
					null, 
					null,
					COLUMN_ENTRY_DATE,
					null);
		} catch (Exception e) {
			// On any query error, onCreate runs and an empty list comes back.
			closeDatabase(db);
			db = DatabaseOpener.getWritableDatabaseRetry(this);
			this.onCreate(db);
			closeDatabase(db);
			return results;
		}
		
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] item = new String[] {
					cursor.getString(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3) };
				results.add(item);
				cursor.moveToNext();
			}
			cursor.close();
			closeDatabase(db);
		} else {
			cursor.close();
			closeDatabase(db);
		}
		return results;
	}

	public void release()
	{
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
				+ " (" + COLUMN_ID + " INTEGER PRIMARY KEY , " 
				+ COLUMN_ENTRY_NAME + " TEXT, "
				+ COLUMN_ENTRY + " TEXT, "
				+ COLUMN_ENTRY_DATE + " TEXT)";
			db.execSQL(TABLE_CREATE);
		} catch (Exception e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void closeDatabase (SQLiteDatabase db)
	{
		// Close errors go to the activity or the service, whichever is set.
		try { db.close(); } catch (Exception e) { reportError(e); }
	}

	public void reportError (final Exception e) 
	{ 
		if (activity != null) activity.reportError(e);
		if (background != null) background.reportError(e);
	}

	public void reportMessage (final String msg) 
	{ 
		// Messages reach only the activity here; the background service is never told.
		if (activity != null) activity.reportMessage(msg); 
	}
}
