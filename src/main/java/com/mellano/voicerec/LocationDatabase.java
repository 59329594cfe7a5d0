package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Saved places in the "Locations" table of BulletProof.db, plus the position helpers the location
 * features share (a fresh fix, distance and bearing to a point, the GPS state). Rows are returned
 * as String[7] in column order id, name, address, category, latitude, longitude, date.
 */
public class LocationDatabase extends SQLiteOpenHelper {

	Context context;

	static final String TABLE_NAME = "Locations";
	static final String COLUMN_ID = "_id";
	static final String COLUMN_ENTRY = "Entry";
	static final String COLUMN_ADDRESS = "Address";
	static final String COLUMN_CATEGORY = "Category";
	static final String COLUMN_LATITUDE = "Latitude";
	static final String COLUMN_LONGITUDE = "Longitude";
	static final String COLUMN_ENTRY_DATE = "EntryDate";

	public LocationDatabase(Context context) {
		super(context, "BulletProof.db", null, 1);
		this.context = context;
		createTable();
	}

	public LocationDatabase(RecognizerManager manager) {
		this(manager.service);
	}

	/**
	 * Every table shares BulletProof.db, whose onCreate runs only for the helper that opens the
	 * file first, so the table is also created here when it is missing.
	 */
	private void createTable() {
		SQLiteDatabase db = DatabaseOpener.openWritable(this);
		createTable(db);
		closeDatabase(db);
	}

	private void createTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY , "
					+ COLUMN_ENTRY + " TEXT, " + COLUMN_ADDRESS + " TEXT, " + COLUMN_CATEGORY + " TEXT, "
					+ COLUMN_LATITUDE + " TEXT, " + COLUMN_LONGITUDE + " TEXT, " + COLUMN_ENTRY_DATE + " TEXT)");
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public synchronized long addLocation(String entry, String address, String category, String latitude, String longitude) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ENTRY, entry);
		values.put(COLUMN_ADDRESS, address == null ? "" : address);
		values.put(COLUMN_CATEGORY, category == null ? "" : category);
		values.put(COLUMN_LATITUDE, latitude);
		values.put(COLUMN_LONGITUDE, longitude);
		values.put(COLUMN_ENTRY_DATE, TextUtils2.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		long id = -1;
		try {
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			id = db.insert(TABLE_NAME, COLUMN_ID, values);
			closeDatabase(db);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Deletes the row with this id and returns the number of rows removed, or -1 for a null id.
	 */
	public synchronized int deleteLocation(String id) {
		int rows = -1;
		if (id != null) {
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			rows = db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { id });
			closeDatabase(db);
		}
		return rows;
	}

	/**
	 * Rows matching the selection, oldest first; an empty selection returns every row.
	 */
	public synchronized ArrayList getLocations(String where, String[] whereArgs) {
		ArrayList values = new ArrayList();
		SQLiteDatabase db = DatabaseOpener.openReadable(this);
		Cursor cursor;
		try {
			cursor = db.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_ENTRY, COLUMN_ADDRESS, COLUMN_CATEGORY,
					COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_ENTRY_DATE }, where, whereArgs, null, null, COLUMN_ID);
		} catch (Exception e) {
			closeDatabase(db);
			return values;
		}
		while (cursor.moveToNext()) {
			values.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5), cursor.getString(6) });
		}
		cursor.close();
		closeDatabase(db);
		return values;
	}

	/**
	 * The row with this id, or null when there is none.
	 */
	public String[] getLocation(String id) {
		ArrayList values = getLocations(COLUMN_ID + " = ?", new String[] { id });
		if (values.size() == 0)
			return null;
		return (String[]) values.get(0);
	}

	/**
	 * {latitude, longitude} of a fix no older than minTime, waiting up to timeoutSeconds; null when
	 * no fix is found.
	 */
	public double[] getCurrentCoordinates(int timeoutSeconds, long minTime) {
		Location location = requestLocation(timeoutSeconds, 100f, minTime);
		if (location == null)
			return null;
		return new double[] { location.getLatitude(), location.getLongitude() };
	}

	/**
	 * A position taken at or after minTime (ms since 1970). A last known fix that is recent enough
	 * and within accuracy metres is returned at once; otherwise every enabled provider is asked for
	 * updates until such a fix arrives or timeoutSeconds pass, and the most accurate recent fix seen
	 * is returned, or null.
	 */
	public Location requestLocation(int timeoutSeconds, final float accuracy, final long minTime) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return null;
		final Location[] best = new Location[1];
		try {
			for (String provider : lm.getAllProviders()) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && last.getTime() >= minTime && isBetter(last, best[0]))
					best[0] = last;
			}
			if (best[0] != null && best[0].getAccuracy() <= accuracy)
				return best[0];
			List<String> providers = new ArrayList<String>(lm.getProviders(true));
			providers.remove(LocationManager.PASSIVE_PROVIDER);
			if (providers.size() == 0)
				return best[0];
			final CountDownLatch found = new CountDownLatch(1);
			LocationListener listener = new LocationListener() {
				public void onLocationChanged(Location location) {
					synchronized (best) {
						if (location.getTime() >= minTime && isBetter(location, best[0]))
							best[0] = location;
						if (best[0] != null && best[0].getAccuracy() <= accuracy)
							found.countDown();
					}
				}
			};
			HandlerThread thread = new HandlerThread("LocationDatabase");
			thread.start();
			for (String provider : providers)
				lm.requestLocationUpdates(provider, 0, 0, listener, thread.getLooper());
			try {
				found.await(timeoutSeconds, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			lm.removeUpdates(listener);
			thread.quit();
		} catch (Exception e) {
			// no location permission or provider failure: keep what was found so far
		}
		synchronized (best) {
			return best[0];
		}
	}

	private static boolean isBetter(Location candidate, Location current) {
		if (current == null)
			return true;
		if (candidate.getAccuracy() < current.getAccuracy())
			return true;
		return candidate.getAccuracy() == current.getAccuracy() && candidate.getTime() > current.getTime();
	}

	/**
	 * Metres between the fix and the point.
	 */
	public float distanceFromPoint(Location location, double latitude, double longitude) {
		float[] results = new float[1];
		Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
		return results[0];
	}

	/**
	 * Compass bearing in degrees (0 to 360, 0 = north) of the fix as seen from the point, i.e. the
	 * heading of a move from the point (an earlier position) to the fix.
	 */
	public float bearingToPoint(Location location, double latitude, double longitude) {
		float[] results = new float[2];
		Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
		float bearing = results[1];
		if (bearing < 0)
			bearing += 360;
		return bearing;
	}

	public boolean isGpsEnabled() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Asks the settings power widget to flip GPS when its state differs from the one wanted (the
	 * same broadcast the modes use).
	 */
	public void toggleGps(boolean on) {
		if (isGpsEnabled() == on)
			return;
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		intent.addCategory("android.intent.category.ALTERNATIVE");
		intent.setData(Uri.parse("3"));
		context.sendBroadcast(intent);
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
