/*
 * Keeps list entries, each with text, type, date and status, either in the local List table or in
 * a CloudSync object. Each public read and write first checks remoteList.isActive(), using the
 * remote sync while it is active and SQLite otherwise. queryEntriesCached can force the local
 * table even while the sync is active. The table shares its SQLite file with the device table, and
 * the query failure path creates it when it is missing. The list-named methods forward to the
 * entry methods unchanged.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

public class EntryDatabase extends SQLiteOpenHelper {
	
	ActivityMain activity;
	public CloudSync remoteList;
	public CloudSync evernote;			// the same sync as remoteList, asked whether Evernote can show a note
	BackgroundService service;
	
	
	static final String tableList = "List";
	
	static final String columnId = "_id";
	static final String columnEntryType = "EntryType";
	static final String columnEntry = "Entry";
	static final String columnEntryDate = "EntryDate";
	static final String columnEntryStatus = "EntryStatus";

	public EntryDatabase(Context context) {
		
		super(context, "BulletProof.db", null, 1);
		
		// This query runs before remoteList is assigned, so it always reads the local table;
		// through the query fallback it creates List when the table is missing.
		queryEntries(columnId + " = 0" , null);
		
		remoteList = new CloudSync(context);
		
		remoteList.table = tableList;
		evernote = remoteList;

	}
	
	public EntryDatabase(ActivityMain activity) {
		
		super(activity, "BulletProof.db", null, 1);
		
		this.activity = activity;
		
		queryEntries(columnId + " = 0" , null);
		
		remoteList = new CloudSync(this.activity);
		
		remoteList.table = tableList;
		evernote = remoteList;
		
	}
	
	public EntryDatabase(RecognizerManager robo) {
		
		super(robo.service, "BulletProof.db", null, 1);
		this.service = robo.service;
		
		queryEntries(columnId + " = 0" , null);
		
		remoteList = new CloudSync(robo);
		
		remoteList.table = tableList;
		evernote = remoteList;
		
	}

	
	public void refresh() {
	}
	
	// returns 0 without changes while the remote list is in use
	public synchronized int updateEntry(String id, String entry, String entryType, String entryDate, String entryStatus) {
		
		int result = 0;
		
		if (remoteList == null || !remoteList.isActive())
		{
			ContentValues newValues = new ContentValues();
			
			if (entry != null)
				newValues.put(columnEntry, entry);
			if (entryType != null)
				newValues.put(columnEntryType, entryType);
			if (entryDate != null)
				newValues.put(columnEntryDate, entryDate);
			if (entryStatus != null)
				newValues.put(columnEntryStatus, entryStatus);
			
			if (id != null)
			{
		
				// ask the database object to update the database row of given ID
				String[] args = {id};
				
				SQLiteDatabase dbVoice = DatabaseOpener.openWritable(this);
		
				result = dbVoice.update(tableList, newValues, columnId+"=?", args);	
		
				closeDatabase(dbVoice);	
				
			}
			else
				result = -1;
		}
		return result;
	}
	
	public synchronized String insertEntry(String entry, String entryType,
			String entryDate, String entryStatus) {
		
		String newId;
		
		// In remote mode only the entry text is sent, and type, date and status are dropped. A
		// null id from the sync becomes "-1".
		if (remoteList != null && remoteList.isActive()) {
			newId = remoteList.addEntry(entry);
			
			if (newId == null)
				newId = "-1";
			
		} else {

			ContentValues newValues = new ContentValues();

			if (entry != null)
				newValues.put(columnEntry, entry);
			if (entryType != null)
				newValues.put(columnEntryType, entryType);
			// A missing date defaults to the current time as "yyyy-MM-dd HH:mm:ss", whose text
			// order matches time order for the EntryDate sort. A missing status is stored as ""
			// rather than NULL.
			if (entryDate != null)
				newValues.put(columnEntryDate, entryDate);
			else 
				newValues.put(columnEntryDate, TextUtils2.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			if (entryStatus != null)
				newValues.put(columnEntryStatus, entryStatus);
			else
				newValues.put(columnEntryStatus, "");
			
			
			long result = -1;
			
			try {
				SQLiteDatabase dbVoice = DatabaseOpener.openWritable(this);

				result = dbVoice.insert(tableList, columnId, newValues);
			
				closeDatabase(dbVoice);
			
			} catch (Exception e)
			{
			reportError(e);
			}
			
			// A failed or throwing insert leaves -1, which becomes "-1", the same failure value as
			// the remote path.
			newId = Long.toString(result);
		}
		
		return newId;
	}
	
	public synchronized int deleteEntry(String id) {
		
		int result;
		
		// Remote mode forwards id even when it is null; only the local path turns a null id into
		// -1.
		if (remoteList != null && remoteList.isActive())
			result = remoteList.deleteEntry(id);
		
			else if (id != null)
		{
	
			String[] args = {id};
			// delete the row with given ID
			SQLiteDatabase dbVoice = DatabaseOpener.openWritable(this);
			
			result = dbVoice.delete(tableList, columnId+"=?", args);
	
			closeDatabase(dbVoice);			
		}
		else
			result = -1;
		
		return result;
	}	
	
	public void closeDatabase(SQLiteDatabase database) {
		
		try {
			
			database.close();
			
		} catch (Exception e) {
			 	
		}
		
	}
	
	public ArrayList queryEntries( String selection, String selectionArgs[]) {
		
		return queryEntriesCached(selection, selectionArgs, false);
		
	}

	/**
	 * Rows are String[5] in projection order: _id, Entry, EntryType, EntryDate, EntryStatus. This
	 * differs from the CREATE TABLE column order. Rows are sorted by EntryDate as text.
	 */
	synchronized public ArrayList queryEntriesCached(String selection, String selectionArgs[], boolean ignoreCache) {
		
		if (!ignoreCache && remoteList != null && remoteList.isActive())
			return remoteList.query(selection, selectionArgs);
		
		ArrayList result = new ArrayList();
		
		Cursor cursor;
		
		SQLiteDatabase dbVoice = DatabaseOpener.openReadable(this);
		
		try {
			cursor = dbVoice.query(true,
					 tableList,
					 new String[] {columnId, columnEntry, columnEntryType, columnEntryDate, columnEntryStatus},
					 selection,
					 selectionArgs, null, null, columnEntryDate, null);
		} catch (Exception e) {
			
			// As in the device table, any query error creates the table if it is missing and
			// yields an empty list.
			closeDatabase(dbVoice);
			dbVoice = DatabaseOpener.openWritable(this);
			this.onCreate(dbVoice);
			closeDatabase(dbVoice);
			return result;
		}
		
		if (cursor.moveToFirst()) {
		
			while (true) {
			
				if (cursor.isAfterLast()) {
					break;
				}
				
				String[] arrayRow = new String[] {cursor.getString(0), cursor.getString(1), 
						cursor.getString(2), cursor.getString(3), cursor.getString(4)};
				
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
	
	// lists are the rows of this table: VoiceListsMode's names for the entry methods

	public ArrayList queryLists(String selection, String selectionArgs[]) {
		return queryEntries(selection, selectionArgs);
	}

	public String addList(String entry, String entryType, String entryDate, String entryStatus) {
		return insertEntry(entry, entryType, entryDate, entryStatus);
	}

	public int deleteList(String id) {
		return deleteEntry(id);
	}

	/**
	 * The type (EntryType, index 2) of an entry row.
	 */
	public String getEntryType(String[] row) {
		// Returns "" instead of failing for rows shorter than 3 and for a null type.
		return (row.length > 2 && row[2] != null) ? row[2] : "";
	}

	public String getEntryName(String[] params)
	{
		String entry = null;
		
		// The two paths read different slots of params. The remote path looks up params[0]. The
		// local path treats params[2] as the _id and returns the Entry column at index 1, or null
		// when no row matches.
		if (remoteList != null && remoteList.isActive())
		{
			entry = remoteList.getEntry(params[0]);
		}
		else
		{
			ArrayList foundEntries = queryEntries(columnId + " = ?", new String[] {params[2]});
		
			if (foundEntries.size() > 0)
				entry = ((String[]) foundEntries.get(0))[1];
		}
		
		return entry;
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String createQuery = "CREATE TABLE " + tableList +
				" (" + columnId + " INTEGER PRIMARY KEY , " + columnEntryType + " TEXT, " +
				columnEntry + " TEXT, " +
				columnEntryDate + " TEXT, " +
				columnEntryStatus + " TEXT)";

		try {
		
			db.execSQL(createQuery);
			
		} catch (Exception e) {
			
		}


	}
	
	/**
	 * Unlike the device table, there is no Logcat or remote-log fallback, so with neither target
	 * set the message is dropped.
	 */
	public void logMessage(String message) {
		
		if (activity != null) {
			activity.logMessage(message);
		}
		
		if (service != null) {
			service.logMessage(message);
		}

	}
	

	/**
	 * Same targets as logMessage; an error is dropped when neither target is set.
	 */
	public void reportError(Exception e) {

         if (activity != null) {
        	 activity.handleException(e);
         }
		
         if (service != null) {
        	 service.handleException(e);
         }
		
	}
	

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
	}
	

}
