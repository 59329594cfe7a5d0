package com.mellano.voicerec;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AVXQuery extends SQLiteOpenHelper {

	ActivityMain activity; // Main activity
	BackgroundService service; // Background service
	String lastError; // Text of last error
	
	// Constructors
	public AVXQuery(Context context) {
		super(context, "BulletProof.db", null, 1);
	}
	
	public AVXQuery(ActivityMain act) {
		super(act, "BulletProof.db", null, 1);
		activity = act;
	}

	public AVXQuery(BackgroundService svc) {
		super(svc, "BulletProof.db", null, 1);
		service = svc;
	}

	public static String getDelimiter() {
		// Return the string used as a field delimiter
		return Character.toString( (char)3);
	}

	public int runQuery(String queryString, ArrayList rsData) {
		// Run a SQL query and append rows to the ArrayList rsData
		SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
		lastError = "";
		Cursor rs;
		
		try {
			// Any statement not starting with SELECT (the test is case-sensitive) runs through
			// execSQL and returns 1. No rows are added to rsData.
			if (!queryString.startsWith("SELECT")) {
				db.execSQL(queryString);
				closeDatabase(db);
				return 1;
			}
			
			// Start the query
			rs = db.rawQuery(queryString, new String[] {});
		} catch (Exception e) {
			// Report the error and try once more
			closeDatabase(db);
			lastError = e.getMessage();
			// The query is retried once after 1 second. The retried SELECT cursor is discarded, so
			// a failed first SELECT always returns -1.
			try {
				Thread.sleep(1000);
				db = DatabaseOpener.getWritableDatabaseRetry(this);
				lastError = "";
				if (!queryString.startsWith("SELECT")) {
					db.execSQL(queryString);
					closeDatabase(db);
					return 1;
				}
				db.rawQuery(queryString, new String[] {});
			} catch (Exception e2) {
				closeDatabase(db);
				lastError = e2.getMessage();
				BackgroundService.smsMode.reportMessage(lastError);
				BackgroundService.smsMode.reportMessage("#" + queryString);
			}
			return -1;
		}

		// Position the cursor to the start of the record set
		if (! rs.moveToFirst()) {
			// If no rows were returned, close the database connection and return the row count
			rs.close();
			closeDatabase(db);
			// The result is the size of rsData, including rows the caller put there before, not
			// only the rows added by this call.
			return rsData.size();
		}

		// Determine number of columns
		int numcols = rs.getColumnCount();

		if (numcols > 0) {
			// Read all columns from all rows
			while (! rs.isAfterLast()) {
				// Add the columns to an ArrayList
				String[] rsDataLine = new String[numcols];
				for (int i = 0; i < numcols; i++) {
					rsDataLine[i] = rs.getString(i);
				}
				// Add an array of strings containing the columns for this row to the ArrayList of rows
				rsData.add(rsDataLine);
				rs.moveToNext();
			}
		}
		
		// Close and return
		rs.close();
		closeDatabase(db);
		return rsData.size();
	}
	
	public String getLastError() { return lastError; }

	public void closeDatabase(SQLiteDatabase mydb) {
		try { mydb.close(); } catch (Exception ex) { }
	}
	
	public void reportError(Exception e) {
		// Report an error to the UI
		if (activity != null)
			activity.reportError(e);
		if (service != null)
			service.reportError(e);
	}

	public void reportMessage(String msg) {
		// Report a message to the UI
		if (activity != null)
			activity.reportMessage(msg);
		if (service != null)
			service.reportMessage(msg);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Does not create tables
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void reset() {
	}

}
