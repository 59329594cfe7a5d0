/*
 * Keeps expense entries in one SQLite table, Expense, in BulletProof.db via SQLiteOpenHelper. Each
 * read or write gets a handle from DatabaseOpener, runs one statement and closes the handle, and
 * those methods are synchronized on the instance. Query results are String arrays ordered id,
 * entry, type, date, status, amount. Errors and log lines go to whichever of activity or service
 * the constructor set.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

public class ExpenseDatabase  extends SQLiteOpenHelper{
	/**
	 * The ActivityMain constructor sets only activity and the VoiceHost one only service; the
	 * Context constructor sets neither, so reports and logs then go nowhere.
	 */
	ActivityMain activity;
	BackgroundService service;
	
	public ExpenseDatabase(ActivityMain a) {
		super(a,"BulletProof.db",null,1);
		activity = a;
		// The discarded query opens the database, and if it throws, queryEntries creates the
		// table, so the table exists before the first write.
		queryEntries(ExpenseDatabase.COLUMN_ID + " = 0",null);
	}
	public ExpenseDatabase(VoiceHost host) {
		super(host.service,"BulletProof.db",null,1);
		service = host.service;
		queryEntries(ExpenseDatabase.COLUMN_ID + " = 0",null);
	}
	
	public ExpenseDatabase(Context context) {
		super(context,"BulletProof.db",null,1);


	}


	/**
	 * Returns the number of rows deleted, or -1 without opening the database when rowId is null.
	 */
	public synchronized int deleteEntry(String rowId) {
		int result = -1;
		if (rowId != null) {
			String whereClause = COLUMN_ID + "=?";
			String [] whereArgs = {rowId};
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			result = db.delete(TABLE_NAME, whereClause, whereArgs);
			closeDatabase(db);
		}
		return result;
	}
	
	static final String TABLE_NAME = "Expense";

	static final String COLUMN_ID = "_id";
	static final String COLUMN_TYPE = "EntryType";
	static final String COLUMN_ENTRY = "Entry";
	static final String COLUMN_DATE = "EntryDate";
	static final String COLUMN_AMOUNT = "EntryAmt";
	static final String COLUMN_STATUS = "EntryStatus";
	

	/**
	 * Only non-null arguments are written, so a null leaves that column as it was; returns the
	 * count of updated rows, or -1 when rowId is null.
	 */
	public synchronized int updateEntry(String rowId, String entry,
			String type, String date, String billed, Float amt){
		int result = -1;

		ContentValues values = new ContentValues();


		if (entry != null)
			values.put(COLUMN_ENTRY, entry);
		if (type != null)
			values.put(COLUMN_TYPE, type);
		if (date != null)
			values.put(COLUMN_DATE, date);
		if (billed != null)
			values.put(COLUMN_STATUS, billed);
		if (amt != null)
			values.put(COLUMN_AMOUNT, amt);
		
		if (rowId != null) {
			String whereClause = COLUMN_ID + "=?";
			String [] whereArgs = {rowId};
			
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			result = db.update(TABLE_NAME, values, whereClause, whereArgs);
			closeDatabase(db);
		}

		return result;
	}

    /**
     * Fills gaps first: a null date becomes the current time as yyyy-MM-dd HH:mm:ss, a null status
     * becomes an empty string, and a null amount is left out so the column stays NULL. Returns the
     * new _id, or -1 when the insert fails or throws.
     */
    public synchronized long insertEntry(String entry, String type, String date,String billed, Float amt){
		// Gets the data repository in write mode

		ContentValues values = new ContentValues();

		if (entry != null)
			values.put(COLUMN_ENTRY, entry);
		if (type != null)
			values.put(COLUMN_TYPE, type);
		if (date != null)
			values.put(COLUMN_DATE,date);
		else
			values.put(COLUMN_DATE,TextUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));

		if (billed != null)
			values.put(COLUMN_STATUS, billed);
		else
			values.put(COLUMN_STATUS, "");

		if (amt != null)
			values.put(COLUMN_AMOUNT, amt);

		// Insert the new row, returning the primary key value of the new row
		long newRowId = -1;


		try {
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			newRowId = db.insert(
					TABLE_NAME,
					COLUMN_ID,
					values);
			closeDatabase(db);
		}
		catch(Exception ex) {
			reportError(ex);
		}

		return newRowId;

	}
	

	public long addExpense(String entry, String type, String date, String billed, Float amt) {
		return insertEntry(entry, type, date, billed, amt);
	}

	public ArrayList getEntries(String selection, String[] selectionArgs) {
		return queryEntries(selection, selectionArgs);
	}

	/**
	 * Runs a DISTINCT query ordered by EntryDate text; with dates in yyyy-MM-dd HH:mm:ss form,
	 * text order matches time order. No matching rows give an empty list.
	 */
	public synchronized ArrayList queryEntries(String selection,String [] selectionArgs){
		
		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		
			ArrayList list = new ArrayList();

	
			SQLiteDatabase db = DatabaseOpener.getReadableDatabaseRetry(this);
			String [] fieldlist = {COLUMN_ID,
					COLUMN_ENTRY,
					COLUMN_TYPE,
					COLUMN_DATE,
					COLUMN_STATUS,
					COLUMN_AMOUNT};
			
			Cursor c = null;

			try {
				c = db.query(true, TABLE_NAME,  // The table to query
							  fieldlist,                               // The columns to return
							  selection,                                // The columns for the where clause
							  selectionArgs,                            // The values for the where clause
							  null,                                     // don't group the rows
							  null,                                     // don't filter by row groups
							  COLUMN_DATE,                                 // The sort order
							  null);
			}
			catch(Exception ex)	{
				// A failed query is treated as a missing table: the table is created on a new
				// writable handle and an empty list is returned.
				closeDatabase(db);
				
				db = DatabaseOpener.getWritableDatabaseRetry(this);
				onCreate(db);
				closeDatabase(db);
				return list;
			}


			if (c.moveToFirst()) {
				while (!c.isAfterLast()){
					list.add(new String[]{c.getString(0),c.getString(1),c.getString(2),
							c.getString(3),c.getString(4),c.getString(5)});

					c.moveToNext();
				}
				
				c.close();
				closeDatabase(db);
				return list;
			}
			c.close();
			closeDatabase(db);
			return list;
	}

	public void release() {
	}

	/**
	 * Exceptions from close are swallowed so callers can close without a try block.
	 */
	public void closeDatabase(SQLiteDatabase db) {
		try	{
			db.close();
		}
		catch(Exception err) {
			
		}
	}

	public void reportError(Exception ex) {
		if (activity != null)
			activity.reportError(ex);
		if (service != null)
			service.reportError(ex);
	}
	
	public void logMessage(String msg) {
		if (activity != null) {
			activity.logMessage(msg);
		}
		if (service != null) {
			service.logMessage(msg);			
		}

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		
		// The table is created on the passed-in handle, which the caller closes. If the table
		// already exists, the CREATE fails and the error is swallowed.
		try {
			db.execSQL("CREATE TABLE Expense (_id INTEGER PRIMARY KEY , EntryType TEXT, Entry TEXT, EntryDate TEXT, EntryStatus TEXT, EntryAmt REAL)");

		}
		catch(Exception ex) {
		}


	}




	
	/**
	 * No upgrade steps exist; every constructor asks for version 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		
	}

	
}
