package com.mellano.voicerec;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens a helper's database, retrying while another thread holds it locked. The activity and the
 * background service open the same files, so an open can fail for a moment; after the last try
 * the result is null and callers skip their work.
 */
public class DatabaseOpener {
	static final int RETRIES = 10;
	static final long RETRY_DELAY = 200;

	public static SQLiteDatabase getWritableDatabaseRetry(SQLiteOpenHelper helper) {
		return open(helper, true);
	}

	public static SQLiteDatabase getReadableDatabaseRetry(SQLiteOpenHelper helper) {
		return open(helper, false);
	}

	public static SQLiteDatabase openWritable(SQLiteOpenHelper helper) {
		return open(helper, true);
	}

	public static SQLiteDatabase openReadable(SQLiteOpenHelper helper) {
		return open(helper, false);
	}

	static SQLiteDatabase open(SQLiteOpenHelper helper, boolean writable) {
		Exception last = null;
		for (int attempt = 0; attempt < RETRIES; attempt++) {
			try {
				return writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
			} catch (Exception e) {
				last = e;
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		Log.e("bullet", "Database could not be opened: " + (last == null ? "" : last.getMessage()));
		return null;
	}
}
