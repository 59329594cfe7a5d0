package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Location reminders and location commands in the "LocationReminders" table of BulletProof.db.
 * Rows are returned as String[9]: id, job ("CMD<id>:<text>" for commands), kind ("arrive at",
 * "leave", "go past" plus an optional heading), delay ("10 minute", or null), time window
 * ("after 5 pm", or null), latitude, longitude, location (a Locations id or a place name) and
 * status ("A" fires once, "E" every time, "C" done).
 */
public class ReminderDatabase extends SQLiteOpenHelper {

	static final String TABLE_NAME = "LocationReminders";
	static final String COLUMN_ID = "_id";
	static final String COLUMN_JOB = "Job";
	static final String COLUMN_KIND = "Kind";
	static final String COLUMN_DELAY = "Delay";
	static final String COLUMN_TIME_WINDOW = "TimeWindow";
	static final String COLUMN_LATITUDE = "Latitude";
	static final String COLUMN_LONGITUDE = "Longitude";
	static final String COLUMN_LOCATION = "Location";
	static final String COLUMN_STATUS = "Status";
	static final String[] COLUMNS = { COLUMN_ID, COLUMN_JOB, COLUMN_KIND, COLUMN_DELAY, COLUMN_TIME_WINDOW,
			COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_LOCATION, COLUMN_STATUS };

	Context context;

	public ReminderDatabase(Context context) {
		super(context, "BulletProof.db", null, 1);
		this.context = context;
		SQLiteDatabase db = DatabaseOpener.openWritable(this);
		createTable(db);
		closeDatabase(db);
	}

	/**
	 * Every table shares BulletProof.db, whose onCreate runs only for the helper that opens the
	 * file first, so the constructor also creates the table when it is missing.
	 */
	private void createTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY , "
					+ COLUMN_JOB + " TEXT, " + COLUMN_KIND + " TEXT, " + COLUMN_DELAY + " TEXT, "
					+ COLUMN_TIME_WINDOW + " TEXT, " + COLUMN_LATITUDE + " TEXT, " + COLUMN_LONGITUDE + " TEXT, "
					+ COLUMN_LOCATION + " TEXT, " + COLUMN_STATUS + " TEXT)");
		} catch (Exception e) {
		}
	}

	/**
	 * A blank delay or time window is stored as null, which the receiver reads as "none".
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public synchronized long addReminder(String job, String kind, String delay, String timeWindow,
			String latitude, String longitude, String location, String status) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_JOB, job);
		values.put(COLUMN_KIND, kind);
		values.put(COLUMN_DELAY, blankToNull(delay));
		values.put(COLUMN_TIME_WINDOW, blankToNull(timeWindow));
		values.put(COLUMN_LATITUDE, latitude);
		values.put(COLUMN_LONGITUDE, longitude);
		values.put(COLUMN_LOCATION, location);
		values.put(COLUMN_STATUS, status);
		long id = -1;
		try {
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			id = db.insert(TABLE_NAME, COLUMN_ID, values);
			closeDatabase(db);
		} catch (Exception e) {
		}
		if (id > 0)
			scheduleChecks();
		return id;
	}

	/**
	 * The background check of the reminders: a repeating broadcast to LocationCheckReceiver every
	 * 2 minutes, its shortest poll interval (the receiver itself waits 4 minutes by day and 19 at
	 * night unless moving, and stops when no reminder is active). Setting it again replaces it.
	 */
	public void scheduleChecks() {
		Intent check = new Intent(context, LocationCheckReceiver.class);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, check,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_INTERVAL, CHECK_INTERVAL, pending);
	}

	static final long CHECK_INTERVAL = 2 * 60 * 1000L;

	private static String blankToNull(String value) {
		if (value == null || value.trim().equals(""))
			return null;
		return value.trim();
	}

	/**
	 * Changes the columns given as non-null and returns the number of rows changed.
	 */
	public synchronized int updateReminder(String id, String job, String kind, String delay, String timeWindow,
			String latitude, String longitude, String location, String status) {
		ContentValues values = new ContentValues();
		if (job != null)
			values.put(COLUMN_JOB, job);
		if (kind != null)
			values.put(COLUMN_KIND, kind);
		if (delay != null)
			values.put(COLUMN_DELAY, delay);
		if (timeWindow != null)
			values.put(COLUMN_TIME_WINDOW, timeWindow);
		if (latitude != null)
			values.put(COLUMN_LATITUDE, latitude);
		if (longitude != null)
			values.put(COLUMN_LONGITUDE, longitude);
		if (location != null)
			values.put(COLUMN_LOCATION, location);
		if (status != null)
			values.put(COLUMN_STATUS, status);
		int rows = 0;
		if (id != null && values.size() > 0) {
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			rows = db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[] { id });
			closeDatabase(db);
		}
		return rows;
	}

	public synchronized int deleteReminder(String id) {
		int rows = -1;
		if (id != null) {
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			rows = db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { id });
			closeDatabase(db);
		}
		return rows;
	}

	/**
	 * The row with this id, or null when there is none.
	 */
	public String[] getReminder(String id) {
		ArrayList rows = queryReminders(COLUMN_ID + " = ?", new String[] { id });
		if (rows.size() == 0)
			return null;
		return (String[]) rows.get(0);
	}

	/**
	 * Reminders still to fire: status "A" (once) or "E" (every time).
	 */
	public ArrayList getActiveReminders() {
		return queryReminders(COLUMN_STATUS + " IN (?, ?)", new String[] { "A", "E" });
	}

	public ArrayList getAllReminders() {
		return queryReminders(null, null);
	}

	synchronized ArrayList queryReminders(String where, String[] whereArgs) {
		ArrayList values = new ArrayList();
		SQLiteDatabase db = DatabaseOpener.openReadable(this);
		Cursor cursor;
		try {
			cursor = db.query(TABLE_NAME, COLUMNS, where, whereArgs, null, null, COLUMN_ID);
		} catch (Exception e) {
			closeDatabase(db);
			return values;
		}
		while (cursor.moveToNext()) {
			String[] row = new String[COLUMNS.length];
			for (int i = 0; i < row.length; i++)
				row[i] = cursor.getString(i);
			values.add(row);
		}
		cursor.close();
		closeDatabase(db);
		return values;
	}

	public void closeDatabase(SQLiteDatabase db) {
		try {
			db.close();
		} catch (Exception ex) {
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//we don't support other versions, so do nothing for now.
	}
}
