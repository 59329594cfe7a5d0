package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Helper for the "App" table in the shared "BulletProof.db" file, at schema version 1; the
 * constructors differ only in which error sink they keep.
 */
public class AppDatabase extends SQLiteOpenHelper
{
	static final String TABLE_NAME = "App";
	static final String COLUMN_ID = "_id";
	static final String COLUMN_APP_NAME = "AppName";
	static final String COLUMN_APP_PATH = "AppPath";
	static final String COLUMN_LAST_RUN_DATE = "LastRunDate";

	ActivityMain activity;
	BackgroundService background;

	public AppDatabase(ActivityMain activity)
	{
		// ApplicationDatabase opens the same file and version, so both helpers must keep the
		// version number in step.
		super(activity, "BulletProof.db", null, 1);
		this.activity = activity;
		// Probe the table; a failing query creates it.
		queryApps(COLUMN_ID + " = 0", null);
	}

	public AppDatabase(Context context)
	{
		super(context, "BulletProof.db", null, 1);
		// Probe the table; a failing query creates it.
		queryApps(COLUMN_ID + " = 0", null);
	}

	public AppDatabase(RecognizerManager main)
	{
		super(main.service, "BulletProof.db", null, 1);
		this.background = main.service;
		// Probe the table; a failing query creates it.
		queryApps(COLUMN_ID + " = 0", null);
	}

	/**
	 * Delete records by specifying the id.
	 * A null id deletes all records.
	 * 
	 * @return number of records deleted, or -1 if the database could not be opened.
	 */
	public synchronized int deleteById (String id)
	{
		int result = -1;
		// Unlike updateApp and queryApps, this checks for a null handle and returns -1.
		SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
		if (db == null) return result;
		if (id != null) {
			result = db.delete(
					TABLE_NAME, 
					COLUMN_ID + "=?", 
					new String[] { id });
		} else {
			// A null id has no WHERE clause, so every row in the table is removed.
			result = db.delete(TABLE_NAME, null, null);
		}
		closeDatabase(db);
		return result;
	}
	
	/**
	 * Update record with the particular id.
	 * Null values are not touched.
	 * 
	 * @return number of records updated.
	 */
	public synchronized int updateApp (
			String id, 
			String appName, 
			String appPath,
			String lastRunDate)
	{
		// Only non-null arguments go into the update, so a null keeps the stored value; with all
		// three null the ContentValues is empty.
		ContentValues data = new ContentValues();
		if (appName != null) data.put(COLUMN_APP_NAME, appName);
		if (appPath != null) data.put(COLUMN_APP_PATH, appPath);
		if (lastRunDate != null) data.put(COLUMN_LAST_RUN_DATE, lastRunDate);

		int result = -1;
		// A null id skips the database entirely and returns -1.
		if (id != null) {
			String[] ids = new String[] { id };
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			result = db.update(TABLE_NAME, data, COLUMN_ID + "=?", ids);
			closeDatabase(db);
		}
		return result;
	}
	
	/**
	 * Insert record with the particular data.
	 * 
	 * @return _id of record inserted, or -1 on failure.
	 */
	public synchronized long insertApp (
			String appName, 
			String appPath,
			String lastRunDate)
	{
		ContentValues data = new ContentValues();
		if (appName != null) data.put(COLUMN_APP_NAME, appName);
		if (appPath != null) data.put(COLUMN_APP_PATH, appPath);
		if (lastRunDate != null) data.put(COLUMN_LAST_RUN_DATE, lastRunDate);

		long id = -1;
		// Any exception, including a null handle from the opener, is swallowed, and -1 comes back.
		try {
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			id = db.insert(TABLE_NAME, COLUMN_ID, data);
			closeDatabase(db);
		} catch (Exception e) {
			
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
	public synchronized ArrayList queryApps (String selection, String[] selectionArgs)
	{
		ArrayList results = new ArrayList();
		SQLiteDatabase db = DatabaseOpener.getReadableDatabaseRetry(this);
		Cursor cursor = null;
		try {
			// The distinct flag is true, but _id is selected, so rows are never merged.
			cursor = db.query(
					true,
					TABLE_NAME, 
					new String [] { 
						COLUMN_ID,
						COLUMN_APP_NAME, 
						COLUMN_APP_PATH,
						COLUMN_LAST_RUN_DATE },
					selection, 
					selectionArgs, 
					null, 
					null, 
					COLUMN_LAST_RUN_DATE + " DESC",		// Most recent runs first
					null);
		} catch (Exception e) {
			// A failed query is taken to mean the table is missing; the table is created and an
			// empty list comes back, even if rows do exist.
			closeDatabase(db);
			db = DatabaseOpener.getWritableDatabaseRetry(this);
			this.onCreate(db);
			closeDatabase(db);
			return results;
		}
		
		// Both branches close the cursor and the handle before returning.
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
		// The table is created on the passed db, which the caller closes; a failure such as an
		// existing table is swallowed.
		try {
			String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
				+ " (" + COLUMN_ID + " INTEGER PRIMARY KEY , " 
				+ COLUMN_APP_NAME + " TEXT, "
				+ COLUMN_APP_PATH + " TEXT, "
				+ COLUMN_LAST_RUN_DATE + " TEXT)";
			db.execSQL(TABLE_CREATE);
		} catch (Exception e) {
		}
	}

	/**
	 * There is no migration logic, so raising the version leaves the schema as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void closeDatabase (SQLiteDatabase db)
	{
		// Close errors are swallowed here, unlike ApplicationDatabase, which reports them.
		try { db.close(); } catch (Exception e) {}
	}

	public void reportError (final Exception e) 
	{ 
		if (activity != null) activity.reportError(e);
		if (background != null) background.reportError(e);
	}

	public void reportMessage (final String msg) 
	{ 
		if (activity != null) activity.reportMessage(msg); 
		if (background != null) background.reportMessage(msg);
	}
}
