/*
 * Stores word-replacement pairs in the ReplaceWord table of BulletProof.db and keeps an in-memory
 * copy in matchPairs, which applyReplacements uses to rewrite text. Every queryEntries call
 * rebuilds matchPairs from the rows it returns, so the replacements in effect come from the most
 * recent query. Each constructor runs a first query: the Context and RecognizerManager
 * constructors read only the row with id 0, while the ActivityMain constructor and refresh read
 * every row. Each insert, update or delete opens its own database handle and closes it afterwards.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Date;

public class ReplaceWordDatabase extends SQLiteOpenHelper {

	final static String TABLE_NAME = "ReplaceWord";
	final static String ID_COLUMN = BaseColumns._ID;
	final static String NAME_COLUMN = "EntryName";
	final static String ENTRY_COLUMN = "Entry";
	final static String DATE_COLUMN = "EntryDate";

	/**
	 * Each element is {" matched text ", " replacement "}, built from the Entry column
	 * (lower-cased) and the EntryName column. The space padding makes only whole words match.
	 */
	ArrayList matchPairs;
	ActivityMain activity;
	BackgroundService service;

	public ReplaceWordDatabase(Context context) {
		super(context, "BulletProof.db", null, 1);
		queryEntries(ID_COLUMN + " = 0", null);
	}

	public ReplaceWordDatabase(ActivityMain entries) {
		super(entries, "BulletProof.db", null, 1);
		activity = entries;
		queryEntries(ID_COLUMN + " >= 0", null);
	}

	public ReplaceWordDatabase(RecognizerManager recognizerManager) {
		super(recognizerManager.service, "BulletProof.db", null, 1);
		service = recognizerManager.service;
		queryEntries(ID_COLUMN + " = 0", null);
	}

	/**
	 * Returns the number of rows removed, or -1 when resultId is null.
	 */
	public synchronized int deleteById(String resultId) {
		int removed = -1;
		if (resultId != null) {
			String[] whereArgs = new String[] { resultId };
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			removed = db.delete(TABLE_NAME, ID_COLUMN + "=?", whereArgs);
			closeDatabase(db);
		}
		return removed;
	}

	/**
	 * Only non-null fields are written. It returns the number of rows changed, or -1 when resultId
	 * is null.
	 */
	public synchronized int updateEntry(String resultId, String entryText, String name, String date) {
		ContentValues args = new ContentValues();
		if (entryText != null) {
			args.put(ENTRY_COLUMN, entryText);
		}
		if (name != null) {
			args.put(NAME_COLUMN, name);
		}
		if (date != null) {
			args.put(DATE_COLUMN, date);
		}
		int updated = -1;
		if (resultId != null) {
			String[] whereArgs = new String[] { resultId };
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			updated = db.update(TABLE_NAME, args, ID_COLUMN + "=?", whereArgs);
			closeDatabase(db);
		}
		return updated;
	}

	/**
	 * Returns the new row id, or -1 after a failure, which is logged.
	 */
	public synchronized long insertEntry(String entryText, String name, String date) {
		ContentValues args = new ContentValues();
		if (entryText != null) {
			args.put(ENTRY_COLUMN, entryText);
		}
		if (name != null) {
			args.put(NAME_COLUMN, name);
		}
		if (date != null) {
			args.put(DATE_COLUMN, date);
		} else {
			// The default is the current time in year-first, zero-padded form. Text in this format
			// sorts in time order, which is what the EntryDate ordering in queryEntries relies on.
			args.put(DATE_COLUMN, TextUtils2.formatDate(new Date(),
					"yyyy-MM-dd HH:mm:ss"));
		}
		long inserted = -1;
		try {
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			inserted = db.insert(TABLE_NAME, ID_COLUMN, args);
			closeDatabase(db);
		} catch (Exception ex) {
			logError(ex);
		}
		return inserted;
	}

	/**
	 * Runs a distinct query ordered by EntryDate and returns rows as {id, entry, name, date}.
	 * matchPairs is emptied first, so any query that finds no rows or fails leaves no
	 * replacements. If the query throws, the table is created and an empty list is returned.
	 */
	public synchronized ArrayList queryEntries(String whereClause,
			String[] whereArgs) {
		ArrayList rowList = new ArrayList();
		matchPairs = new ArrayList();
		SQLiteDatabase entryDb = DatabaseOpener.getReadableDatabaseRetry(this);
		Cursor dbCursor = null;
		try {
			dbCursor = entryDb.query(true, TABLE_NAME, new String[] {
					ID_COLUMN, ENTRY_COLUMN, NAME_COLUMN, DATE_COLUMN }, whereClause,
					whereArgs, null, null, DATE_COLUMN, null);
		} catch (Exception ex) {
			closeDatabase(entryDb);
			entryDb = DatabaseOpener.getWritableDatabaseRetry(this);
			onCreate(entryDb);
			closeDatabase(entryDb);
			return rowList;
		}
		if (dbCursor.moveToFirst()) {
			while (!dbCursor.isAfterLast()) {
				rowList.add(new String[] { dbCursor.getString(0),
						dbCursor.getString(1), dbCursor.getString(2),
						dbCursor.getString(3) });
				dbCursor.moveToNext();
			}
			dbCursor.close();
			closeDatabase(entryDb);
			for (Object rowObj: rowList) {
				String[] row = (String[]) rowObj;		
				// Index 1 is Entry and index 2 is EntryName, following the column order of the
				// query above.
				matchPairs.add(new String[] { " " + row[1].toLowerCase() + " ", " " + row[2] + " "});
			}
			return rowList;
		}

		dbCursor.close();
		closeDatabase(entryDb);
		return rowList;
	}

	/**
	 * Reloads every row, so matchPairs covers the whole table again.
	 */
	public void refresh() {
		queryEntries(ID_COLUMN + " >= 0", null);
	}

	/**
	 * Close failures are ignored.
	 */
	public void closeDatabase(SQLiteDatabase db) {
		try {
			db.close();
		} catch (Exception ex) {

		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is created through the handle passed in, which the caller closes.
		try {
			// Errors such as the table already existing are swallowed, so queryEntries can call
			// this after any query failure. INTEGER PRIMARY KEY lets SQLite assign the ids.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID_COLUMN
					+ " INTEGER PRIMARY KEY , " + NAME_COLUMN + " TEXT, "
					+ ENTRY_COLUMN + " TEXT, " + DATE_COLUMN + " TEXT)" );
		} catch (Exception ex) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Logs to whichever of the activity and the service is set. An instance built from a plain
	 * Context has neither, so nothing is logged.
	 */
	public void logError(Exception ex) {
		if (activity != null) {
			activity.logException(ex);
		}
		if (service != null) {
			service.logException(ex);
		}
	}

	public void onIdle() {

	}

	/**
	 * Like logError, it goes only to the activity and the service that are set.
	 */
	public void logMessage(String message) {
		if (activity != null) {
			activity.logMessage(message);
		}
		if (service != null) {
			service.logMessage(message);
		}
	}

	public String applyReplacements(String word_list) {
		if (matchPairs == null || matchPairs.size() == 0) {
			return word_list;
		}
		// The padding lets a phrase at the very start or end match the space-bounded pattern.
		String spacedWord = new StringBuffer().append(" ").append(word_list).append(" ").toString();
		String lowercase = spacedWord.toLowerCase();
		for (Object pairObj: matchPairs) {
			String[] pair = (String[]) pairObj;		
			int nextIndex2 = lowercase.indexOf(pair[0]);
			int searchLength = pair[0].length();
			while (nextIndex2 >= 0) {
				// Both strings get the same edit at the same index, so their positions stay
				// aligned. Matching is case-insensitive, yet untouched text keeps its original
				// case.
				lowercase = new StringBuilder(String.valueOf(lowercase.substring(0, nextIndex2))).append(pair[1]).append(lowercase.substring(nextIndex2 + searchLength)).toString();
				spacedWord = new StringBuilder(String.valueOf(spacedWord.substring(0, nextIndex2))).append(pair[1]).append(spacedWord.substring(nextIndex2 + searchLength)).toString();
				// Searching resumes at the trailing space of the replacement, so adjacent words still
				// match but text inside the replacement is not matched again.
				nextIndex2 = lowercase.indexOf(pair[0], nextIndex2 + pair[1].length() - 1);
			}
		}
		// Strips the padding spaces added at the start.
		return spacedWord.substring(1, spacedWord.length() - 1);
	}
}
